/*
 * Checks the lookup tables in QData and PageMap once the data has loaded: the page of a sura and
 * aya, the suras and parts on a page, the pages of a sura, absolute aya numbers and stepping, text
 * normalization, search, and that each of the 604 page maps agrees with the page lookup. Suras,
 * ayas and pages passed to QData are zero based, while PageMap reports one-based numbers.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravevel.quran.data.PageMap;
import com.dravevel.quran.data.QData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class QDataTest extends AppTest {
    @Before
    public void loadData() {
        // getData answers through a callback; the empty callback is enough because the test then
        // polls until QData.mData is set before any lookup runs.
        QData.getData(RuntimeEnvironment.getApplication(), data -> { });
        waitUntil(() -> QData.mData != null);
    }

    static void assertAya(int sura, int aya, int page, QData.AyaInfo info) {
        assertEquals("sura", sura, info.sura);
        assertEquals("aya", aya, info.aya);
        assertEquals("page", page, info.page);
    }

    @Test
    public void pagesOfSurasAndAyas() {
        assertEquals(1, QData.findSuraAndAyaPage(1, 0));
        assertEquals("2:5 is the last aya of page 2", 1, QData.findSuraAndAyaPage(1, 4));
        assertEquals("page 3 starts at 2:6", 2, QData.findSuraAndAyaPage(1, 5));
        // The last sura, index 113, aya index 5, is on the last page, index 603.
        assertEquals(603, QData.findSuraAndAyaPage(113, 5));
        // Index 114 is one past the last sura and yields -1 instead of a page.
        assertEquals("no such sura", -1, QData.findSuraAndAyaPage(114, 0));

        // page 106 ends An-Nisa and starts Al-Ma'idah
        assertEquals(3, QData.pageStartSuraIndex(105));
        // For index 105 pageSuraIndex gives 4 where pageStartSuraIndex gave 3; index 104 gives 3.
        assertEquals(4, QData.pageSuraIndex(105));
        assertEquals(3, QData.pageSuraIndex(104));
        // The last page holds the last three suras, indexes 111 to 113.
        assertArrayEquals(new Integer[]{111, 112, 113}, QData.pageSuraList(603));
        assertEquals(3, QData.pageToPart(49));
        assertEquals(21, QData.partStartPageIndex(1));
        // Index 30 is past the last zero-based part, 29, so the last part's start page comes back.
        assertEquals("the part index is clamped to the last part", 581, QData.partStartPageIndex(30));
    }

    @Test
    public void pageListsOfASura() {
        // Al-Fatihah fits on the first page, while Al-Baqarah spans 48 pages.
        assertArrayEquals(new int[]{0}, QData.getSuraPageList(0));
        assertEquals(48, QData.getSuraPageList(1).length);
        // getSuraPageListEx trims the sura's pages to a start and end page, both inclusive, and -1
        // leaves that side open: -1 to 3 gives pages 1 to 3, and 46 to -1 gives the last three.
        assertArrayEquals(new int[]{1, 2, 3}, QData.getSuraPageListEx(1, -1, 3));
        assertArrayEquals(new int[]{46, 47, 48}, QData.getSuraPageListEx(1, 46, -1));
        assertArrayEquals(new int[]{5, 6}, QData.getSuraPageListEx(1, 5, 6));
    }

    @Test
    public void absoluteAyasAndSteppingAtTheEnds() {
        // Absolute aya numbers count from 0 over the whole text: Al-Fatihah's seven ayas take 0 to
        // 6, so 7 is the first aya of sura index 1, and 6235 is the very last aya.
        assertAya(1, 0, 1, QData.fromAbsAya(7));
        assertEquals(7, QData.toAbsAya(new QData.AyaInfo(1, 0)));
        assertAya(113, 5, 603, QData.fromAbsAya(6235));
        assertEquals(6235, QData.toAbsAya(new QData.AyaInfo(113, 5)));
        // 6236 is one past the end and decodes to sura 0, aya 0, page 0 rather than failing.
        assertAya(0, 0, 0, QData.fromAbsAya(6236));
        // toAbsId joins sura and aya into one number, here 2 and 255 into 2255.
        assertEquals(2255, QData.toAbsId(new QData.AyaInfo(2, 255)));

        // Stepping crosses sura boundaries both ways and stays put at either end of the text; 1:4
        // forward moves to 1:5 on page index 2.
        assertAya(1, 0, 1, new QData.AyaInfo(0, 6).forwardAya());
        assertAya(0, 6, 0, new QData.AyaInfo(1, 0).backwardAya());
        assertAya(113, 5, 603, new QData.AyaInfo(113, 5).forwardAya());
        assertAya(0, 0, 0, new QData.AyaInfo(0, 0).backwardAya());
        assertAya(1, 5, 2, new QData.AyaInfo(1, 4).forwardAya());
    }

    @Test
    public void normalizedTextAndSearch() {
        // normalizeText strips the vowel marks, maps letter variants to one base form and
        // collapses repeated spaces, as the three pairs show.
        assertEquals("اىاك نعبد", QData.normalizeText("إِيَّاكَ  نَعۡبُدُ"));
        assertEquals("رحمه", QData.normalizeText("رَحۡمَةٌ"));
        assertEquals("سوال", QData.normalizeText("سُؤَال"));

        // An empty query returns no results.
        assertTrue(QData.searchFor(RuntimeEnvironment.getApplication(), "").isEmpty());
        // A two-letter Latin query matches sura names only, each result reading Sura and then the
        // name, with Al-Baqarah first at page index 1.
        ArrayList<QData.SearchResultInfo> names = QData.searchFor(RuntimeEnvironment.getApplication(), "ba");
        assertTrue("two letters search sura names only", names.size() > 0);
        for (QData.SearchResultInfo name : names)
            assertTrue(name.toString(), name.toString().startsWith("Sura ") && name.toString().toLowerCase().contains("ba"));
        assertEquals("Sura Al-Baqarah", names.get(0).toString());
        assertEquals(1, names.get(0).pageIndex());

        // An Arabic word searches the aya text; the first two hits are ayas 1 and 3 of Al-Fatihah
        // on page index 0.
        ArrayList<QData.SearchResultInfo> ayas = QData.searchFor(RuntimeEnvironment.getApplication(), "رحيم");
        assertTrue(ayas.size() > 100);
        assertEquals("Al-Fatihah (1)", ayas.get(0).getDescription());
        assertEquals(0, ayas.get(0).pageIndex());
        assertEquals("Al-Fatihah (3)", ayas.get(1).getDescription());
    }

    @Test
    public void everyPageMapListsTheAyasOfItsPage() {
        // The counter and the map each sit in a one-element array so the lambdas, which may only
        // capture effectively final locals, can update them.
        int[] ayas = {0};
        for (int page = 0; page < 604; page++) {
            int pageIndex = page;
            PageMap.PageMapData[] map = {null};
            // getPageData also answers through a callback, so each page is waited for before its
            // ayas are checked.
            PageMap.getPageData(RuntimeEnvironment.getApplication(), page, data -> map[0] = data);
            waitUntil(() -> map[0] != null);
            for (PageMap.AyaLocation aya : map[0].child_list) {
                assertEquals(pageIndex + 1, aya.page);
                // Each aya listed on a page, turned from one-based to zero-based numbers, must be
                // found on that same page by findSuraAndAyaPage, and the ayas over all pages must
                // add up to 6236.
                assertEquals(aya.sura + ":" + aya.aya, pageIndex, QData.findSuraAndAyaPage(aya.sura - 1, aya.aya - 1));
                ayas[0]++;
            }
        }
        assertEquals(6236, ayas[0]);
    }
}
