/*
 * Checks the sura index on the home screen: its 114 rows and their texts, opening a sura's first
 * page, and each entry of a row's menu for hifz, bookmarks, tafseer and visual review. Menu items
 * come and go with the sura's hifz state, so the second test's steps on sura index 2 run in order,
 * each relying on the state the one before left.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.quran.data.HifzData;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

public class SuraIndexTest extends AppTest {
    /**
     * Scrolls the row into view, then turns the adapter position into a child index by subtracting
     * the first visible position, since a ListView holds views only for visible rows; position 2
     * with row 0 first visible gives child 2.
     */
    static View row(HomeActivity home, int position) {
        ListView index = list(home, R.id.quranViewPager);
        index.setSelection(position);
        settle();
        return index.getChildAt(position - index.getFirstVisiblePosition());
    }

    @Test
    public void listsAllSurasAndATapOpensTheSurasFirstPage() {
        HomeActivity home = startHome();
        ListView index = list(home, R.id.quranViewPager);
        assertEquals(114, index.getCount());
        View baqara = row(home, 1);
        assertEquals("Al-Baqarah", ((TextView) baqara.findViewById(R.id.headerSuraName)).getText().toString());
        assertEquals("2", ((TextView) baqara.findViewById(R.id.indexSuraNum)).getText().toString());
        assertEquals("Page 2", ((TextView) baqara.findViewById(R.id.indexPageNum)).getText().toString());
        assertEquals("Madani, 286 ayas", ((TextView) baqara.findViewById(R.id.sura_info)).getText().toString());
        assertEquals("الم", ((TextView) baqara.findViewById(R.id.ayaText)).getText().toString());
        // Rows are backed by maps of display strings, so the last sura's entry is checked without
        // scrolling to it.
        Map<?, ?> last = (Map<?, ?>) index.getItemAtPosition(113);
        assertEquals("Page 604", last.get("start_page"));
        assertEquals("Makki, 6 ayas", last.get("sura_info"));

        // Clicking Al-Baqarah's row opens its first page, index 1.
        index.performItemClick(baqara, 1, 1);
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        assertEquals(1, reader.getActivePageIndex());
    }

    @Test
    public void rowMenuAddsUpdatesAndRemovesHifzAndBookmarksTheSura() {
        HomeActivity home = startHome();
        // With no hifz yet for sura index 2, the menu offers no remove item; adding to hifz gives
        // one range of 27 pages starting at index 49.
        row(home, 2).findViewById(R.id.itemMenuButton).performClick();
        assertNull("nothing to update or remove yet", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.remove_from_hifz));
        clickMenu(R.id.add_to_hifz);
        waitUntil(() -> HifzData.findSuraRanges(2).size() == 1);
        HifzData.HifzRange range = HifzData.findSuraRanges(2).get(0);
        assertEquals(49, range.startPageIndex);
        assertEquals(27, range.pagesCount);
        // Once the range exists the row shows a bar in its hifz ranges container.
        View bar = ((ViewGroup) row(home, 2).findViewById(R.id.hifzRangesContainer)).getChildAt(0);
        assertNotNull("the index row shows the hifz bar", bar);

        row(home, 2).findViewById(R.id.itemMenuButton).performClick();
        // With the whole sura in hifz, add is no longer offered; the first update option marks the
        // range reviewed, bringing revs to 27, equal to its page count.
        assertNull("the whole sura is in hifz", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.add_to_hifz));
        clickMenu(R.id.update_hifz);
        assertEquals(string(R.string.mark_reviewed), ((TextView) ((ListView) dialog().findViewById(R.id.contentPanel)).getChildAt(0)).getText().toString());
        choose(0);
        waitUntil(() -> HifzData.findSuraRanges(2).get(0).revs == 27);

        row(home, 2).findViewById(R.id.itemMenuButton).performClick();
        // Removing a reviewed range asks first, naming the 27 reviews; after confirming the sura
        // has no ranges left.
        clickMenu(R.id.remove_from_hifz);
        assertEquals(string(R.string.confirm_remove_revised_hifz, 27), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        waitUntil(() -> HifzData.findSuraRanges(2).isEmpty());

        row(home, 2).findViewById(R.id.itemMenuButton).performClick();
        // Bookmarking the sura marks its first page, index 49.
        clickMenu(R.id.bookmark);
        waitUntil(() -> com.dravevel.quran.data.BookmarkList.hasPageMarkSync(49));

        row(home, 2).findViewById(R.id.itemMenuButton).performClick();
        // Tafseer opens at the sura's first aya, titled with the sura name.
        clickMenu(R.id.tafseer);
        TafseerActivity tafseer = started(home, TafseerActivity.class);
        assertEquals("Ali 'Imran, aya 1", text(tafseer, R.id.pageTitle));

        row(home, 2).findViewById(R.id.itemMenuButton).performClick();
        // Visual review opens the reader on the sura's first page with the mask from its first
        // aya; MaskStart is one based, so sura index 2 shows as 3.
        clickMenu(R.id.visual_review);
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        waitUntil(() -> PageBrowserActivity.MaskStart != null);
        assertEquals(3, PageBrowserActivity.MaskStart.sura);
        assertEquals(1, PageBrowserActivity.MaskStart.aya);
        assertEquals(49, reader.getActivePageIndex());
    }
}
