/*
 * Drives the reading tab of the home screen: a touch on the parts ring opens the reader at that
 * part, a touch at its centre starts a full reading from the first page, and the resume and reset
 * buttons follow the stored reading stop.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dravevel.quran.widgets.QuranPartsView;

import org.junit.Test;


public class ReadTabTest extends AppTest {
    /** Touches the parts ring at the given angle, clockwise from the top, and at the given radius. */
    static void touch(View view, double degrees, double radius) {
        // Half the width serves as the centre on both axes, and the radius is a fraction of the
        // width, so 18 degrees at 0.4 lands near x = c + 0.124w, y = c - 0.380w.
        float c = view.getWidth() / 2f;
        float x = (float) (c + radius * view.getWidth() * Math.sin(Math.toRadians(degrees)));
        float y = (float) (c - radius * view.getWidth() * Math.cos(Math.toRadians(degrees)));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void partsRingOpensPartsAndFullReadingStartsResumesAndResets() {
        HomeActivity home = startHome();
        tabList(home, 2);
        // The fragment for pager position 2 is found by the tag the support pager adapter gives
        // it, built from the pager id and the position.
        View tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.quranViewPager + ":2").getView();
        QuranPartsView ring = tab.findViewById(R.id.partsView);
        // This point selects part 2, whose first page is index 21.
        touch(ring, 18, 0.4);
        assertEquals("part 2 starts on page 22", 21, started(home, PageBrowserActivity.class).getActivePageIndex());

        assertEquals(View.VISIBLE, tab.findViewById(R.id.start_reading).getVisibility());
        // A touch at the centre asks before starting a full reading; confirming opens page index 0
        // with the session badge at 1 and stores a stop of 0.
        touch(ring, 0, 0);
        assertEquals(string(R.string.start_reading_confirmation), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        assertEquals(0, reader.getActivePageIndex());
        assertEquals("1", text(reader, R.id.reading_badge));
        assertEquals(0L, stored("full_reading/last_stop"));

        // Moving the last read page to 10 and returning home hides the start button, and resume
        // then reopens page index 10.
        com.dravevel.quran.data.BookmarkList.updateLastReadPage(10);
        returnHome();
        assertEquals(View.GONE, tab.findViewById(R.id.start_reading).getVisibility());
        click(tab.findViewById(R.id.resume_reading));
        assertEquals(10, started(home, PageBrowserActivity.class).getActivePageIndex());

        // Reset asks with the one-based page, 11 for index 10; confirming reopens the first page
        // and stores the stop as 0 again.
        click(tab.findViewById(R.id.reset_reading_stop));
        assertEquals(string(R.string.confirm_reset_reading, 11), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        assertEquals(0, started(home, PageBrowserActivity.class).getActivePageIndex());
        assertEquals(0L, stored("full_reading/last_stop"));
    }
}
