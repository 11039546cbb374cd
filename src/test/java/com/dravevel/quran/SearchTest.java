/*
 * Tests the search dialog opened from the home menu: sura name suggestions, jumping to a page by
 * number, aya text search with its results screen, sharing and opening a result, a sura name
 * search, and leaving empty or out-of-range page numbers without effect.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class SearchTest extends AppTest {
    /**
     * Sets the query in the open search dialog and returns the field, so a caller can submit it
     * with an editor action or read its suggestions.
     */
    static AutoCompleteTextView type(String text) {
        Dialog bar = dialog();
        AutoCompleteTextView query = bar.findViewById(R.id.searchQuery);
        query.setText(text);
        settle();
        return query;
    }

    @Test
    public void suggestionsPageJumpAndResultsScreen() {
        HomeActivity home = startHome();
        homeMenu(home, R.id.action_search);
        AutoCompleteTextView query = type("baq");
        // The suggestion adapter fills after the text changes, so the test polls until one entry,
        // Al-Baqarah, remains for baq.
        waitUntil(() -> query.getAdapter().getCount() == 1);
        assertEquals("Sura Al-Baqarah", query.getAdapter().getItem(0).toString());

        // A number is taken as a one-based page, so 50 opens page index 49.
        type("50").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(49, started(home, PageBrowserActivity.class).getActivePageIndex());

        homeMenu(home, R.id.action_search);
        // The query is typed without vowel marks and still matches 220 ayas, both as suggestions
        // and on the results screen.
        AutoCompleteTextView words = type("الذين آمنوا");
        waitUntil(() -> words.getAdapter().getCount() > 0);
        assertEquals("typed in plain spelling", 220, words.getAdapter().getCount());
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsActivity results = started(home, SearchResultsActivity.class);
        ListView list = results.findViewById(R.id.search_results);
        waitUntil(() -> list.getCount() > 0 && list.getChildCount() > 0);
        assertEquals("Found: 220", text(results, R.id.found_title));
        assertEquals("Search: الذين آمنوا", text(results, R.id.title_text));
        TextView aya = list.getChildAt(0).findViewById(R.id.aya_text);
        // Matched words carry foreground colour spans; the first hit is Al-Baqarah aya 9 on page
        // 3, page index 2.
        assertTrue("the words are highlighted", ((Spanned) aya.getText()).getSpans(0, aya.length(), ForegroundColorSpan.class).length > 0);
        assertEquals("Al-Baqarah (9)", ((TextView) list.getChildAt(0).findViewById(R.id.sura_location)).getText().toString());
        assertEquals("Page 3", ((TextView) list.getChildAt(0).findViewById(R.id.page_number)).getText().toString());

        // The share button sends the aya through a chooser, its text ending with the bracketed
        // sura name and aya number.
        click(list.getChildAt(0).findViewById(R.id.share_button));
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("[Al-Baqarah: 9]"));

        // Opening the first result shows page index 2 and selects aya index 8, the zero-based form
        // of aya 9.
        list.performItemClick(list.getChildAt(0), 0, 0);
        PageBrowserActivity reader = started(results, PageBrowserActivity.class);
        assertEquals(2, reader.getActivePageIndex());
        assertEquals(8, PageBrowserActivity.SelectedAya.aya);

        homeMenu(home, R.id.action_search);
        type("Maryam").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsActivity byName = started(home, SearchResultsActivity.class);
        // The results title reads the searching string until the search ends, so the test waits
        // for it to change.
        waitUntil(() -> !text(byName, R.id.found_title).equals(string(R.string.searching)));
        assertEquals("Found: 1", text(byName, R.id.found_title));
        assertEquals("Search: Maryam", text(byName, R.id.title_text));
    }

    @Test
    public void anEmptyOrOutOfRangePageNumberGoesNowhere() {
        HomeActivity home = startHome();
        homeMenu(home, R.id.action_search);
        // Empty, 0 and 605 fall outside pages 1 to 604, so each leaves the dialog showing and
        // starts nothing.
        for (String query : new String[]{"", "0", "605"}) {
            type(query);
            dialog().findViewById(R.id.search_button).performClick();
            settle();
            assertNull(query, shadowOf(home).getNextStartedActivity());
            assertTrue(query, dialog().isShowing());
        }
        // 604 is the highest valid page and opens index 603.
        type("604");
        dialog().findViewById(R.id.search_button).performClick();
        assertEquals(603, started(home, PageBrowserActivity.class).getActivePageIndex());
    }
}
