/*
 * Tests the page-download menu. With page001 already present, confirming queues the remaining
 * pages with DownloadManager and hides the download item, and deleting downloads empties the
 * folder. A second test checks that the item stays hidden when all 604 pages exist.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

public class DownloadsTest extends AppTest {
    static File pages(HomeActivity home) {
        return new File(home.getExternalFilesDir(null), App.pagesFolder);
    }

    @Test
    public void queuesTheMissingPagesAndDeletesDownloads() throws Exception {
        HomeActivity home = startHome();
        pages(home).mkdirs();
        // One page already on disk, so it must be left out of the queue.
        assertTrue(new File(pages(home), "page001.png").createNewFile());
        assertTrue(homeMenuItem(home, R.id.action_download).isVisible());
        homeMenu(home, R.id.action_download);
        assertEquals(string(R.string.download_confirmation_message), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // 604 pages minus the one present gives 603 requests.
        waitUntil(() -> shadowOf(downloads).getRequestCount() == 603);
        assertFalse(homeMenuItem(home, R.id.action_download).isVisible());
        // The last request, index 602, is page604, so requests go in page order after skipping
        // present pages.
        assertEquals("https://files.example/" + App.pagesFolder + "/page604.png", shadowOf(shadowOf(downloads).getRequest(602)).getUri().toString());

        homeMenu(home, R.id.delete_downloads);
        answer(R.id.button1);
        assertEquals(0, pages(home).listFiles().length);
        assertEquals("Downloads deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadItemIsHiddenOnceAllPagesAreThere() throws Exception {
        HomeActivity home = startHome();
        pages(home).mkdirs();
        for (int page = 1; page <= 604; page++)
            new File(pages(home), String.format(Locale.ENGLISH, "page%03d.png", page)).createNewFile();
        // Menu visibility is recomputed only on invalidation, so files made after start count only
        // after this.
        home.invalidateOptionsMenu();
        settle();
        assertFalse(homeMenuItem(home, R.id.action_download).isVisible());
    }
}
