/*
 * Drives the page reader under Robolectric: page images and headers, right-to-left paging and sura
 * jumps, the toolbar shown by a tap, the page menu and bookmarks, a failed image download retried
 * against the content server, hifz ranges added from a page, aya selection by marker or long
 * press, the visual review mask, and a full reading session with its stored stop. Several checks
 * read static state of PageBrowserActivity, namely SelectedAya, MaskStart and ReadingStartTime,
 * which the activity updates as it runs.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dravevel.quran.data.HifzData;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import contentserver.ContentServer;

public class ReaderTest extends AppTest {
    /**
     * Opens the reader on a zero-based page and waits until the active page has a laid-out image
     * and its aya markers, since these may not be ready when the activity has started.
     */
    static PageBrowserActivity openReader(HomeActivity home, int page) {
        PageBrowserActivity.createActivity(home, new PageBrowserActivity.Params() {{ pageIndex = page; }});
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        waitUntil(() -> pageView(reader) != null && pageView(reader).findViewById(R.id.quranPageImage).getHeight() > 0
                && ((ViewGroup) pageView(reader).findViewById(R.id.ayaMarkers)).getChildCount() > 0);
        return reader;
    }

    /**
     * The pager's current item is not the page index, as pages run right to left, so the active
     * page view is found through the activity's helper.
     */
    static View pageView(PageBrowserActivity reader) {
        return PageBrowserActivity.getActivePageView((ViewPager) reader.findViewById(R.id.quranViewPager));
    }

    /** A key press, as Android hands it to the activity. */
    static void press(PageBrowserActivity reader, int keyCode) {
        reader.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle();
    }

    /**
     * Sends a down, an optional hold during which the main looper clock advances by holdMillis,
     * then an up at the same point; a 1000 ms hold is longer than the standard long-press timeout,
     * so the press counts as long.
     */
    static void tap(View view, float x, float y, long holdMillis) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // The up event reads the clock after the hold so the event times match the simulated
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    public void pagesShowTheirImageAndHeadersAndTurnRightToLeft() {
        HomeActivity home = startHome();
        // Page index 49 is page 50, in sura 3 and part 3.
        PageBrowserActivity reader = openReader(home, 49);
        assertEquals("Ali 'Imran", text(reader, R.id.headerSuraName));
        assertEquals("3", text(reader, R.id.suraNumber));
        assertEquals("Part 3", text(reader, R.id.partTitle));
        // With native graphics the title is really measured; a width over 40 pixels shows the
        // buttons beside it left it room.
        assertTrue("the part title has room beside the buttons", reader.findViewById(R.id.partTitle).getWidth() > 40);
        assertEquals("Page 50", text(reader, R.id.pageNumber));
        assertNotNull(((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable());
        // The image is cached in the external files folder under a three-digit one-based name,
        // page050 for index 49.
        assertTrue("cached", new File(reader.getExternalFilesDir(null), App.pagesFolder + "/page050.png").exists());
        // Reloading with a null view must end with the progress bar gone and the image set again.
        reader.onDownloadImage(null);
        settle();
        assertEquals("reloaded", View.GONE, pageView(reader).findViewById(R.id.pageLoadProgress).getVisibility());
        assertNotNull(((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable());

        click(reader.findViewById(R.id.forwardButton));
        assertEquals(50, reader.getActivePageIndex());
        // The pager holds pages in reverse order, so page index 50 sits at item 604 - 50 - 1 =
        // 553, and moving forward means moving left.
        assertEquals("the next page lies to the left", 604 - 50 - 1, ((ViewPager) reader.findViewById(R.id.quranViewPager)).getCurrentItem());
        click(reader.findViewById(R.id.backwardButton));
        assertEquals(49, reader.getActivePageIndex());
        // The next sura from page index 49 is An-Nisa at index 76, and going back returns to Ali
        // 'Imran at 49.
        reader.gotoNextSura(null);
        assertEquals("An-Nisa starts on page 77", 76, reader.getActivePageIndex());
        reader.gotoPrevSura(null);
        assertEquals(49, reader.getActivePageIndex());

        View toolbar = reader.findViewById(R.id.toolbar);
        // Hidden, the toolbar's top margin is its negative height plus one, leaving one pixel on
        // screen; a tap on the image brings the margin to 0.
        assertEquals(-toolbar.getLayoutParams().height + 1, ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin);
        tap(pageView(reader).findViewById(R.id.quranPageImage), 100, 100, 0);
        assertEquals(0, ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin);

        click(reader.findViewById(R.id.pageMenuButton));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // A page with no bookmark offers add but not remove; the new bookmark is polled for
        // because it is written after the click returns.
        assertNull(menu.findItem(R.id.remove_bookmark));
        assertTrue(menu.findItem(R.id.start_full_reading).isVisible());
        clickMenu(R.id.add_bookmark);
        waitUntil(() -> com.dravevel.quran.data.BookmarkList.hasPageMarkSync(49));
    }

    @Test
    public void aFailedPageImageOffersARetry() throws Exception {
        HomeActivity home = startHome();
        // With the content server stopped, page index 99 cannot be downloaded, so its retry panel
        // shows and no image is set.
        ContentServer.stop();
        try {
            PageBrowserActivity.createActivity(home, new PageBrowserActivity.Params() {{ pageIndex = 99; }});
            PageBrowserActivity reader = started(home, PageBrowserActivity.class);
            waitUntil(() -> pageView(reader) != null && pageView(reader).findViewById(R.id.image_load_error_retry).getVisibility() == View.VISIBLE);
            assertNull(((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable());
            // Starting the server before the retry lets the second download succeed, which hides
            // the error panel.
            ContentServer.start();
            click(pageView(reader).findViewById(R.id.retry_button));
            waitUntil(() -> ((ImageView) pageView(reader).findViewById(R.id.quranPageImage)).getDrawable() != null);
            assertEquals(View.GONE, pageView(reader).findViewById(R.id.image_load_error_retry).getVisibility());
        } finally {
            ContentServer.start();
        }
    }

    @Test
    public void hifzIsAddedFromAPageAndItsRangesAreStepped() {
        HomeActivity home = startHome();
        PageBrowserActivity last = openReader(home, 603);
        click(last.findViewById(R.id.toggleHifz));
        // On the last page the hifz button lists one entry per sura on the page, three here.
        assertEquals("the last page holds three suras", 3, ((ListView) dialog().findViewById(R.id.contentPanel)).getCount());
        // Choosing the second sura, index 112, and then option 3 of the next dialog leaves an
        // active range that findHifzRange(112, 603) reports.
        choose(1);
        choose(3);
        waitUntil(() -> HifzData.findHifzRange(112, 603).isActive());
        waitUntil(() -> imageOf(last.findViewById(R.id.toggleHifz)) == R.drawable.ic_favorite);
        // The page draws one background band per sura; the second one, for the new range, gets the
        // good hifz colour and the first stays transparent.
        ViewGroup bands = pageView(last).findViewById(R.id.hifzBgContainer);
        assertEquals(3, bands.getChildCount());
        assertEquals(R.color.bg_good_hifz, imageOf(bands.getChildAt(1)));
        assertEquals(R.color.bg_transparent, imageOf(bands.getChildAt(0)));

        // Choice 1 from page index 10 gives a range of 10 pages, and choice 2 from index 30 gives
        // one of 19 pages, both looked up in sura 1.
        PageBrowserActivity reader = openReader(home, 10);
        click(reader.findViewById(R.id.toggleHifz));
        choose(1);
        waitUntil(() -> HifzData.findHifzRange(1, 1).pagesCount == 10);
        reader = openReader(home, 30);
        click(reader.findViewById(R.id.toggleHifz));
        choose(2);
        waitUntil(() -> HifzData.findHifzRange(1, 30).pagesCount == 19);
        PageBrowserActivity atThirty = reader;
        // Each hifz button is waited for before the click; previous goes from index 30 back to 1,
        // and next returns to 30.
        waitUntil(() -> atThirty.findViewById(R.id.prevHifz).getVisibility() == View.VISIBLE);
        click(reader.findViewById(R.id.prevHifz));
        assertEquals(1, reader.getActivePageIndex());
        waitUntil(() -> atThirty.findViewById(R.id.nextHifz).getVisibility() == View.VISIBLE);
        click(reader.findViewById(R.id.nextHifz));
        assertEquals(30, reader.getActivePageIndex());
    }

    @Test
    public void anAyaIsSelectedByItsMarkerOrALongPressAndSharedOrExplained() {
        HomeActivity home = startHome();
        PageBrowserActivity reader = openReader(home, 49);
        // The second marker on page index 49 is aya index 1 of sura index 2; tapping it selects
        // that aya, adds views tagged aya_unerline and gives the marker its selected background.
        View marker = ((ViewGroup) pageView(reader).findViewById(R.id.ayaMarkers)).getChildAt(1);
        tap(marker, 5, 5, 0);
        assertEquals(2, PageBrowserActivity.SelectedAya.sura);
        assertEquals(1, PageBrowserActivity.SelectedAya.aya);
        ArrayList<View> underlines = new ArrayList<>();
        PageBrowserActivity.findViewsByTagId(pageView(reader), R.id.aya_unerline, underlines);
        assertTrue(underlines.size() > 0);
        assertEquals(R.drawable.aya_button_selected, shadowOf(marker.getBackground()).getCreatedFromResId());

        // The shared text ends with the sura name and one-based aya number in brackets.
        clickMenu(R.id.share);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith(" [Ali 'Imran: 2]") && shared.length() > 30);

        // The aya is selected again before the tafseer item, whose screen title gives the sura
        // name and one-based aya.
        tap(marker, 5, 5, 0);
        clickMenu(R.id.tafseer);
        assertEquals("Ali 'Imran, aya 2", text(started(reader, TafseerActivity.class), R.id.pageTitle));

        // a long press in the middle of line 6 lies in the fourth of the page's nine ayas
        View image = pageView(reader).findViewById(R.id.quranPageImage);
        // A press held 1000 ms at the middle of the width and 5.5 of 15 lines down selects
        // zero-based aya index 3.
        tap(image, image.getWidth() / 2f, image.getHeight() * 5.5f / 15, 1000);
        assertEquals(3, PageBrowserActivity.SelectedAya.aya);
        // MaskStart holds one-based numbers, so starting review from aya index 3 gives aya 4.
        clickMenu(R.id.visual_review);
        assertEquals(4, PageBrowserActivity.MaskStart.aya);
    }

    @Test
    public void visualReviewMasksFromAnAyaAndStepsByTapKeysAndLongPress() {
        HomeActivity home = startHome();
        PageBrowserActivity reader = openReader(home, 49);
        // The mask button starts review on this page with MaskStart.aya at 1, and the line mask
        // must be laid out with a height before it is tapped.
        click(reader.findViewById(R.id.maskStartButton));
        waitUntil(() -> PageBrowserActivity.MaskStart != null);
        assertEquals(1, PageBrowserActivity.MaskStart.aya);
        View lineMask = pageView(reader).findViewById(R.id.lineMask);
        waitUntil(() -> lineMask.getHeight() > 0);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.maskHelpButton).getVisibility());

        // A tap on the mask or volume down moves MaskStart one aya forward, and volume up moves it
        // one back.
        click(lineMask);
        waitUntil(() -> PageBrowserActivity.MaskStart.aya == 2);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitUntil(() -> PageBrowserActivity.MaskStart.aya == 3);
        press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        waitUntil(() -> PageBrowserActivity.MaskStart.aya == 2);

        // a long press on the hidden part shows up to the pressed aya, here the eighth
        settle();
        // Subtracting the mask's top turns a point 12.5 of 15 lines down the page image into the
        // mask's own coordinates, as the mask begins partway down the page.
        tap(lineMask, lineMask.getWidth() / 2f, pageView(reader).findViewById(R.id.quranPageImage).getHeight() * 12.5f / 15 - lineMask.getTop(), 1000);
        // Showing up to the eighth aya leaves MaskStart one past it, at 9.
        waitUntil(() -> PageBrowserActivity.MaskStart.aya == 9);

        click(reader.findViewById(R.id.maskHelpButton));
        assertEquals(string(R.string.page_mask_guide), dialogText(R.id.dialogMsg));
        // a step, then back before the step's scroll 100 ms later
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Back closes review even with that step still pending: MaskStart is cleared and the mask
        // height falls to 0.
        press(reader, KeyEvent.KEYCODE_BACK);
        assertNull(PageBrowserActivity.MaskStart);
        assertEquals(0, lineMask.getHeight());
    }

    @Test
    public void aReadingSessionCountsPagesAndSetsTheStop() {
        HomeActivity home = startHome();
        // A full reading started from the first page shows the badge 1, and each forward page adds
        // one.
        PageBrowserActivity reader = openReader(home, 0);
        click(reader.findViewById(R.id.pageMenuButton));
        clickMenu(R.id.start_full_reading);
        assertEquals("1", text(reader, R.id.reading_badge));
        click(reader.findViewById(R.id.forwardButton));
        click(reader.findViewById(R.id.forwardButton));
        assertEquals("3", text(reader, R.id.reading_badge));

        click(reader.findViewById(R.id.pageMenuButton));
        // Setting the stop after three pages read in moments asks first, naming page 4, the
        // one-based form of index 3; confirming stores 3 and counts 3 pages for today.
        clickMenu(R.id.set_last_read);
        assertEquals("read quickly: asks first", string(R.string.advance_reading_stop_confirmation, 4), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        assertEquals(3L, stored("full_reading/last_stop"));
        waitUntil(() -> Long.valueOf(3).equals(pagesReadToday()));

        click(reader.findViewById(R.id.forwardButton));
        // Moving ReadingStartTime back 30 seconds makes the page count as read slowly enough, and
        // resetting ShadowDialog lets the null check prove no dialog opened for this stop.
        PageBrowserActivity.ReadingStartTime -= 30000; // the page took 30 seconds to read
        ShadowDialog.reset();
        click(reader.findViewById(R.id.pageMenuButton));
        clickMenu(R.id.set_last_read);
        assertNull("read slowly enough: no question", ShadowDialog.getLatestDialog());
        assertEquals(4L, stored("full_reading/last_stop"));

        click(reader.findViewById(R.id.forwardButton));
        PageBrowserActivity.ReadingStartTime -= 30000;
        // Back during a session asks to save the stop with the prompt formatted from 1 and 6;
        // confirming finishes the reader and stores 5.
        press(reader, KeyEvent.KEYCODE_BACK);
        settle();
        assertEquals(string(R.string.prompt_save_reading_stop, 1, 6), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        assertTrue(reader.isFinishing());
        assertEquals(5L, stored("full_reading/last_stop"));

        reader = openReader(home, 100);
        click(reader.findViewById(R.id.pageMenuButton));
        // Going to the stop from page index 100 lands on 5 and the badge starts over at 1.
        clickMenu(R.id.goto_reading_stop);
        assertEquals(5, reader.getActivePageIndex());
        assertEquals("1", text(reader, R.id.reading_badge));

        // On the last page, index 603, setting the stop asks to finish the reading instead;
        // confirming congratulates with the count 1 and stores one completed reading.
        reader.gotoPage(603);
        settle();
        click(reader.findViewById(R.id.pageMenuButton));
        clickMenu(R.id.set_last_read);
        assertEquals(string(R.string.full_read_finish_confirmation), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        assertEquals(string(R.string.full_read_congratulation, 1), dialogText(R.id.dialogMsg));
        assertEquals(1L, stored("full_reading/completed"));
    }
}
