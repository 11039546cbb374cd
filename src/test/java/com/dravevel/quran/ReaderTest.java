package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import contentserver.ContentServer;

public class ReaderTest extends AppTest {
    static PageBrowserActivity openReader(HomeActivity home, int page) {
        PageBrowserActivity.createActivity(home, new PageBrowserActivity.Params() {{ pageIndex = page; }});
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        waitUntil(() -> pageView(reader) != null && pageView(reader).findViewById(R.id.quranPageImage).getHeight() > 0
                && ((android.view.ViewGroup) pageView(reader).findViewById(R.id.ayaMarkers)).getChildCount() > 0);
        return reader;
    }

    static View pageView(PageBrowserActivity reader) {
        return PageBrowserActivity.getActivePageView((ViewPager) reader.findViewById(R.id.quranViewPager));
    }

    static void tap(View view, float x, float y, long holdMillis) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0)
            settle();
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void pagesShowTheirImageAndHeadersAndTurnRightToLeft() {
        HomeActivity home = startHome();
        PageBrowserActivity reader = openReader(home, 49);
        assertEquals("Ali 'Imran", text(reader, R.id.headerSuraName));
        assertEquals("3", text(reader, R.id.suraNumber));
        assertEquals("Part 3", text(reader, R.id.partTitle));
        assertEquals("Page 50", text(reader, R.id.pageNumber));
        assertNotNull(((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable());
        assertTrue("cached", new File(reader.getExternalFilesDir(null), App.pagesFolder + "/page050.png").exists());

        click(reader.findViewById(R.id.forwardButton));
        assertEquals(50, reader.getActivePageIndex());
        assertEquals("the next page lies to the left", 604 - 50 - 1, ((ViewPager) reader.findViewById(R.id.quranViewPager)).getCurrentItem());
        click(reader.findViewById(R.id.backwardButton));
        assertEquals(49, reader.getActivePageIndex());
        reader.gotoNextSura(null);
        assertEquals("An-Nisa starts on page 77", 76, reader.getActivePageIndex());
        reader.gotoPrevSura(null);
        assertEquals(49, reader.getActivePageIndex());

        View toolbar = reader.findViewById(R.id.toolbar);
        assertEquals(-toolbar.getLayoutParams().height + 1, ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin);
        tap(pageView(reader).findViewById(R.id.quranPageImage), 100, 100, 0);
        assertEquals(0, ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin);

        click(reader.findViewById(R.id.pageMenuButton));
        android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertNull(menu.findItem(R.id.remove_bookmark));
        assertTrue(menu.findItem(R.id.start_full_reading).isVisible());
        clickMenu(R.id.add_bookmark);
        waitUntil(() -> com.dravevel.quran.data.BookmarkList.hasPageMarkSync(49));
    }

    @Test
    public void aFailedPageImageOffersARetry() throws Exception {
        HomeActivity home = startHome();
        ContentServer.stop();
        try {
            PageBrowserActivity.createActivity(home, new PageBrowserActivity.Params() {{ pageIndex = 99; }});
            PageBrowserActivity reader = started(home, PageBrowserActivity.class);
            waitUntil(() -> pageView(reader) != null && pageView(reader).findViewById(R.id.image_load_error_retry).getVisibility() == View.VISIBLE);
            assertNull(((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable());
            ContentServer.start();
            click(pageView(reader).findViewById(R.id.retry_button));
            waitUntil(() -> ((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable() != null);
            assertEquals(View.GONE, pageView(reader).findViewById(R.id.image_load_error_retry).getVisibility());
        } finally {
            ContentServer.start();
        }
    }
}
