/*
 * Tests HifzData's range bookkeeping directly, without the home screen. Each test first waits in
 * @Before for QData and the user data, since adding pages needs both. add() then inserts pages and
 * settles before the checks. The tests cover finding a page's range and its neighbours, merging
 * adjoining ranges while keeping revisions, and a range's percentages within its sura.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dravevel.quran.data.HifzData;
import com.dravevel.quran.data.QData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HifzDataTest extends AppTest {
    Context app;

    @Before
    public void signedInWithData() {
        app = RuntimeEnvironment.getApplication();
        QData.getData(app, data -> { });
        waitUntil(() -> QData.mData != null && App.userData != null);
    }

    void add(int sura, int... pages) {
        HifzData.addPages(app, sura, pages);
        settle();
    }

    @Test
    public void findsTheRangeOfAPageAndItsNeighbours() {
        // Sura 1 gets 5-9 and 20-24, and sura 2 gets 59.
        add(1, 5, 6, 7, 8, 9);
        add(1, 20, 21, 22, 23, 24);
        add(2, 59);
        HifzData.HifzRange range = HifzData.findHifzRange(1, 7);
        // Page 7 falls in 5-9; no earlier range gives -1, and the next is 20 in sura 1.
        assertEquals(5, range.startPageIndex);
        assertEquals(5, range.pagesCount);
        assertEquals(-1, range.prevRangeStartPageIndex);
        assertEquals(20, range.nextRangeStartPageIndex);
        assertEquals(1, range.nextRangeSuraIndex);

        // Page 12 lies in a gap, so the range is inactive but still reports both neighbours.
        HifzData.HifzRange gap = HifzData.findHifzRange(1, 12);
        assertFalse(gap.isActive());
        assertEquals(5, gap.prevRangeStartPageIndex);
        assertEquals(20, gap.nextRangeStartPageIndex);

        // Neighbours cross suras: after sura 1's range at 20, the next is sura 2's at 59.
        assertEquals(59, HifzData.findHifzRange(1, 22).nextRangeStartPageIndex);
        assertEquals(2, HifzData.findHifzRange(1, 22).nextRangeSuraIndex);
        HifzData.HifzRange last = HifzData.findHifzRange(2, 59);
        assertEquals(20, last.prevRangeStartPageIndex);
        assertEquals(-1, last.nextRangeStartPageIndex);
        // Page 7 belongs to sura 1's range, so asking under sura 2 finds nothing active.
        assertFalse("another sura's range", HifzData.findHifzRange(2, 7).isActive());
    }

    @Test
    public void touchingRangesMergeAndKeepTheirRevisions() {
        add(1, 5, 6, 7, 8, 9);
        add(1, 20, 21, 22, 23, 24);
        add(1, 30);
        HifzData.promptHifzUpdate(app, 1, 20);
        settle();
        // The first item of the update dialog is chosen, and the test waits until range 20-24
        // holds 5 revisions.
        choose(0);
        waitUntil(() -> HifzData.findHifzRange(1, 20).revs == 5);

        // Pages 10-19 fill the gap, so 5-9, 10-19 and 20-24 become one 20-page range from 5 with 5
        // revisions. Page 30 stays apart, leaving 2 ranges.
        add(1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
        HifzData.HifzRange merged = HifzData.findHifzRange(1, 10);
        assertEquals(5, merged.startPageIndex);
        assertEquals(20, merged.pagesCount);
        assertEquals(5, merged.revs);
        assertEquals(2, HifzData.findSuraRanges(1).size());
        // The absorbed range's remote key is removed.
        assertNull("the merged range's key is gone", stored("hifz/020001"));
        assertEquals(1L, stored("hifz/030001/pages"));

        // Page 29 adjoins the range at 30, so they merge to 2 pages starting at 29.
        add(1, 29);
        assertEquals("a range just before another merges with it", 2, HifzData.findHifzRange(1, 30).pagesCount);
        assertEquals(29, HifzData.findHifzRange(1, 30).startPageIndex);
    }

    @Test
    public void rangePercentagesWithinTheSura() {
        // Ali 'Imran runs over 27 pages, from page index 49
        add(2, 58, 59, 60, 61, 62, 63, 64, 65, 66);
        add(2, 68, 69, 70, 71, 72, 73, 74, 75);
        // Relative index 58 - 49 = 9, and 9 / 27 gives 33; the 9 pages 58-66 also give 33.
        HifzData.HifzRangeSuraInfo middle = HifzData.findHifzRange(2, 58).getSuraInfo();
        assertEquals(33, middle.startPrecent);
        assertEquals(33, middle.pagesPercent);
        assertEquals(9, middle.startPageRelativeIndex);
        // 68 - 49 = 19, and 19 / 27 gives 70; the last range takes 100 - 70 = 30 rather than 8 /
        // 27.
        HifzData.HifzRangeSuraInfo end = HifzData.findHifzRange(2, 75).getSuraInfo();
        assertEquals(70, end.startPrecent);
        assertEquals("the range at the end takes the remainder", 30, end.pagesPercent);
        // The text shows the relative index plus one (page 10) and the page count.
        assertEquals("Sura Ali 'Imran - from page 10 - 9 pages", HifzData.findHifzRange(2, 60).toString(app));
    }
}
