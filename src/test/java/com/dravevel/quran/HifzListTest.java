/*
 * Tests the hifz tab, which lists ranges with the oldest review first. It checks each row's label
 * and colour, marking a range reviewed, opening the reader with a mask, swipe refresh, and
 * removing a range through its item menu.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.dravevel.quran.data.HifzData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


public class HifzListTest extends AppTest {
    @Test
    public void listsRangesOldestReviewFirstAndMarksThemReviewed() {
        HomeActivity home = startHome();
        // Each add waits for the list to grow, so the two ranges are stored one after the other.
        HifzData.addSura(home, 112);
        waitUntil(() -> HifzData.mListViewDataItems.size() == 1);
        HifzData.addSura(home, 1);
        waitUntil(() -> HifzData.mListViewDataItems.size() == 2);
        ListView hifz = tabList(home, 0);
        assertEquals(2, hifz.getCount());
        assertEquals("Al-Falaq", BookmarksTest.field(hifz, 0, R.id.suraName));
        assertEquals("new", BookmarksTest.field(hifz, 0, R.id.lastReview));
        assertEquals("48 pages", BookmarksTest.field(hifz, 1, R.id.rangeInfo));
        // A new range shows the good colour, and it changes to strong once reviewed.
        assertEquals(R.color.bg_good_hifz, imageOf(hifz.getChildAt(0).findViewById(R.id.hifzLocation)));

        click(hifz.getChildAt(0).findViewById(R.id.hifzItemMenuButton));
        // Marking Al-Falaq reviewed today moves it below the range that is now older, and it
        // records one page read today.
        choose(0);
        waitUntil(() -> "Al-Falaq".equals(HifzData.mListViewDataItems.get(1).get("sura_name")));
        assertEquals("today", BookmarksTest.field(hifz, 1, R.id.lastReview));
        assertEquals(R.color.bg_strong_hifz, imageOf(hifz.getChildAt(1).findViewById(R.id.hifzLocation)));
        assertEquals(1L, pagesReadToday());

        // Row 0 is now Al-Baqarah, which starts at page index 1.
        hifz.performItemClick(hifz.getChildAt(0), 0, 0);
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        assertEquals(1, reader.getActivePageIndex());
        waitUntil(() -> PageBrowserActivity.MaskStart != null);
        assertEquals(2, PageBrowserActivity.MaskStart.sura);

        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        // SwipeRefreshLayout offers no public way to fire its listener, so the support library's
        // private field is read by reflection.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals("Hifz list updated.", ShadowToast.getTextOfLatestToast());

        click(hifz.getChildAt(0).findViewById(R.id.hifzItemMenuButton));
        // The second menu item, then the first item of the following list, removes the range.
        choose(1);
        choose(0);
        waitUntil(() -> HifzData.mListViewDataItems.size() == 1);
        assertFalse(HifzData.findHifzRange(1, 1).isActive());
    }
}
