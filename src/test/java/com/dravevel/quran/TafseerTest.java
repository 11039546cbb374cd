/*
 * Robolectric tests of TafseerActivity: open() starts the home screen, then the activity for a
 * zero-based sura and aya; page() finds the fragment on the pager's current page, and shown()
 * waits until its text holds an expected part. Most steps call the activity's click handlers
 * directly.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

public class TafseerTest extends AppTest {
    static View page(TafseerActivity tafseer) {
        ViewPager pager = tafseer.findViewById(R.id.viewPager);
        // FragmentStatePagerAdapter's instantiateItem returns the fragment it already holds for
        // that position, so this is the page on screen, not a new one.
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    static String shown(TafseerActivity tafseer, String expected) {
        waitUntil(() -> ((TextView) page(tafseer).findViewById(R.id.htmlViewer)).getText().toString().contains(expected));
        return ((TextView) page(tafseer).findViewById(R.id.htmlViewer)).getText().toString();
    }

    static TafseerActivity open(int sura, int aya) {
        startHome();
        // The extras are zero-based: open(1, 4) titles Al-Baqarah, aya 5, and the sources show
        // sura 2 aya 5.
        Intent intent = new Intent().putExtra("sura", sura).putExtra("aya", aya);
        TafseerActivity tafseer = Robolectric.buildActivity(TafseerActivity.class, intent).setup().get();
        settle();
        return tafseer;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    public void showsEachSourcesTextAndMovesByAya() {
        TafseerActivity tafseer = open(1, 4);
        assertEquals("Al-Baqarah, aya 5", text(tafseer, R.id.pageTitle));
        assertEquals("Tafseer Ibn Katheer", text(tafseer, R.id.tafseerName));
        assertEquals("the source's name fits on one line", 1, ((TextView) tafseer.findViewById(R.id.tafseerName)).getLineCount());
        shown(tafseer, "تفسير KATHEER سورة 2 آية 5");
        String[] expected = {"TABARY سورة 2", "GALALEEN سورة 2", "KORTOBY سورة 2", "en_yusufali sura 2 aya 5", "tr_ozturk sura 2",
                "fr_hamidullah sura 2", "de_bubenheim sura 2", "id_muntakhab sura 2", "ms_basmeih sura 2 aya 5"};
        // Nine Next clicks reach each source after Ibn Katheer, in this order.
        for (String source : expected) {
            tafseer.onClickNextTafseer(null);
            shown(tafseer, source);
        }
        // Next wraps from the last source to the first, and Prev wraps back to the last.
        tafseer.onClickNextTafseer(null);
        shown(tafseer, "KATHEER");
        tafseer.onClickPrevTafseer(null);
        shown(tafseer, "ms_basmeih");
        tafseer.onClickBrowse(tafseer.findViewById(R.id.tafseerName));
        // Entry 1 of the browse list is expected to be At-Tabari, the source Next reaches first.
        choose(1);
        assertEquals("Tafseer At-Tabari", text(tafseer, R.id.tafseerName));
        shown(tafseer, "TABARY");

        tafseer.onClickForward(null);
        settle();
        assertEquals("Al-Baqarah, aya 6", text(tafseer, R.id.pageTitle));
        shown(tafseer, "TABARY سورة 2 آية 6");
        tafseer.onClickBackward(null);
        // Two steps back from aya 6 land on aya 4, one before the aya first opened.
        tafseer.onClickBackward(null);
        settle();
        assertEquals("Al-Baqarah, aya 4", text(tafseer, R.id.pageTitle));
        shown(tafseer, "آية 4");
        tafseer.onCloseWebView(null);
        assertTrue(tafseer.isFinishing());
    }

    @Test
    public void aFailedFetchShowsTheFailureAndRetries() throws Exception {
        // With the content server stopped the fetch fails, showing the failure message and hiding
        // the content.
        ContentServer.stop();
        try {
            TafseerActivity tafseer = open(0, 0);
            waitUntil(() -> page(tafseer).findViewById(R.id.failure_msg).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page(tafseer).findViewById(R.id.content_container).getVisibility());
            ContentServer.start();
            click(page(tafseer).findViewById(R.id.retry_button));
            shown(tafseer, "سورة 1 آية 1");
            assertEquals(View.GONE, page(tafseer).findViewById(R.id.failure_msg).getVisibility());
        } finally {
            // Restarted here too, so a failed assertion never leaves the server down for later
            // tests.
            ContentServer.start();
        }
    }
}
