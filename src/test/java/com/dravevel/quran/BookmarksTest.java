/*
 * Tests bookmarks end to end. It toggles them from index rows, lists them newest first on the
 * bookmarks tab, and opens one from the list and from its item menu. It also deletes one and
 * toggles a page from the reader. Bookmarks are held by 0-based page index and shown as that index
 * plus one.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.quran.data.BookmarkList;

import org.junit.Test;

public class BookmarksTest extends AppTest {
    /**
     * getChildAt counts only the rows laid out on screen, which holds every row for these short
     * lists. HifzListTest uses this too.
     */
    static String field(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarksToggleFromIndexAndReaderAndAreListedNewestFirst() {
        HomeActivity home = startHome();
        click(SuraIndexTest.row(home, 1).findViewById(R.id.bookmarkButton));
        waitUntil(() -> BookmarkList.hasPageMarkSync(1));
        // The button turns to the filled bookmark icon once the page is marked.
        assertEquals(R.drawable.ic_bookmark, imageOf(SuraIndexTest.row(home, 1).findViewById(R.id.bookmarkButton)));
        click(SuraIndexTest.row(home, 2).findViewById(R.id.bookmarkButton));
        waitUntil(() -> BookmarkList.hasPageMarkSync(49));

        ListView marks = tabList(home, 3);
        // Newest first: the later bookmark, page index 49, heads the list as Page 50.
        assertEquals(2, marks.getCount());
        assertEquals("Sura Ali 'Imran", field(marks, 0, R.id.suraName));
        assertEquals("Page 50", field(marks, 0, R.id.indexPageNum));
        assertEquals("الم", field(marks, 0, R.id.ayaText));
        assertEquals("Page 2", field(marks, 1, R.id.indexPageNum));

        marks.performItemClick(marks.getChildAt(0), 0, 0);
        // Clicking a row opens the reader on that bookmark's page index.
        assertEquals(49, started(home, PageBrowserActivity.class).getActivePageIndex());

        marks.getChildAt(1).findViewById(R.id.itemMenuButton).performClick();
        clickMenu(R.id.tafseer);
        assertEquals("Al-Baqarah, aya 1", text(started(home, TafseerActivity.class), R.id.pageTitle));
        marks.getChildAt(1).findViewById(R.id.itemMenuButton).performClick();
        clickMenu(R.id.visual_review);
        started(home, PageBrowserActivity.class);
        waitUntil(() -> PageBrowserActivity.MaskStart != null);
        // Visual review masks from the bookmarked page's sura; the test expects 2 for Al-Baqarah.
        assertEquals(2, PageBrowserActivity.MaskStart.sura);

        marks.getChildAt(1).findViewById(R.id.itemMenuButton).performClick();
        clickMenu(R.id.delete_bookmark);
        answer(R.id.button1);
        waitUntil(() -> !BookmarkList.hasPageMarkSync(1));
        // The same ListView reflects the deletion without being fetched again.
        assertEquals(1, marks.getCount());

        // the reader's bookmark button toggles the page on screen
        PageBrowserActivity.MaskStart = null;
        // Double-brace initialisation: an anonymous Params subclass that sets pageIndex.
        PageBrowserActivity.createActivity(home, new PageBrowserActivity.Params() {{ pageIndex = 9; }});
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        View button = reader.findViewById(R.id.bookmarkButton);
        click(button);
        waitUntil(() -> BookmarkList.hasPageMarkSync(9));
        assertEquals(R.drawable.ic_bookmark, imageOf(button));
        click(button);
        waitUntil(() -> !BookmarkList.hasPageMarkSync(9));
        assertFalse(BookmarkList.hasPageMarkSync(9));
    }
}
