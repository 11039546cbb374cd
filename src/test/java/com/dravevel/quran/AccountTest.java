/*
 * Tests signing in and out: answering the account picker, carrying an anonymous user's bookmark
 * into the account, the state after sign-out and after the user is deleted, and a cancelled
 * sign-in. It also covers a backup and restore round trip of hifz ranges through the local
 * UserDataDB. Each step goes through AppTest helpers that settle the looper and background tasks
 * before anything is asserted.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.HifzData;
import com.dravevel.quran.db.UserDataDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    /** Answers the account picker that a sign-in started, as the user would: with an account, or none. */
    static void pickAccount(Activity activity, String email) {
        // Takes the oldest pending for-result request; it is null, and this throws, if nothing
        // started a picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only the component is compared, so this checks that the system account chooser opened
        // without depending on the intent's extras.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getComponent(), picker.getComponent());
        Intent answer = email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        // A null email yields RESULT_CANCELED with no data, as when the user backs out.
        shadowOf(activity).receiveResult(picker, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        settle();
    }

    @Test
    public void signInMergesTheAnonymousDataAndLogoutReturnsToAnAnonymousUser() {
        HomeActivity home = startHome();
        assertTrue(App.firebaseUser.isAnonymous());
        assertTrue(homeMenuItem(home, R.id.login).isVisible());
        // Index row 1 bookmarks page index 1, which is shown to the user as page 2.
        click(SuraIndexTest.row(home, 1).findViewById(R.id.bookmarkButton));
        waitUntil(() -> BookmarkList.hasPageMarkSync(1));
        // Kept so the account's uid can be shown to differ after sign-in.
        String anonymous = App.firebaseUser.getUid();

        homeMenu(home, R.id.login);
        pickAccount(home, "reader@example.com");
        waitUntil(() -> !App.firebaseUser.isAnonymous());
        assertEquals("Signed in as reader@example.com", ShadowToast.getTextOfLatestToast());
        assertFalse(homeMenuItem(home, R.id.login).isVisible());
        assertEquals("Sign out (reader@example.com)", homeMenuItem(home, R.id.logout).getTitle().toString());
        String account = App.firebaseUser.getUid();
        assertNotEquals(anonymous, account);
        // Rebuilds the home screen and waits for user data and QData before the bookmark is
        // checked.
        startHome();
        assertTrue("the anonymous bookmark is the account's now", BookmarkList.hasPageMarkSync(1));

        homeMenu(home, R.id.logout);
        answer(R.id.button1);
        waitUntil(() -> App.firebaseUser.isAnonymous());
        assertEquals("Signed out.", ShadowToast.getTextOfLatestToast());
        // The new anonymous user after sign-out has no bookmark.
        waitUntil(() -> !BookmarkList.hasPageMarkSync(1));
        assertTrue(homeMenuItem(home, R.id.login).isVisible());

        // signed out entirely, a bookmark asks for a sign-in first
        App.firebaseUser.delete();
        // Deleting the user leaves no user data, and the next click depends on that.
        waitUntil(() -> App.userData == null);
        click(SuraIndexTest.row(home, 1).findViewById(R.id.bookmarkButton));
        // With no user, the bookmark button prompts for a sign-in instead of marking.
        assertEquals(string(R.string.bookmark_list_login_message), dialogText(R.id.dialogMsg));
        answer(R.id.button1);
        pickAccount(home, "reader@example.com");
        // The account kept its bookmark through the sign-out.
        waitUntil(() -> App.userData != null && BookmarkList.hasPageMarkSync(1));
        assertEquals(account, App.firebaseUser.getUid());
    }

    @Test
    public void aCancelledSignInIsReported() {
        HomeActivity home = startHome();
        homeMenu(home, R.id.login);
        pickAccount(home, null);
        // A cancelled picker is reported with code 8, and the user stays anonymous.
        assertEquals("the picker gave no answer: no result", "Sign-in failed (8).", ShadowToast.getTextOfLatestToast());
        assertTrue(App.firebaseUser.isAnonymous());
    }

    static int hifzRows(HomeActivity home) {
        SQLiteDatabase db = new UserDataDB(home).getReadableDatabase();
        // count(*) always returns exactly one row, so moveToFirst cannot fail here.
        try (Cursor rows = db.rawQuery("select count(*) from hifz", null)) {
            rows.moveToFirst();
            return rows.getInt(0);
        }
    }

    @Test
    public void backupStoresAPageARowAndRestoreBringsTheRangesBack() {
        HomeActivity home = startHome();
        // Two ranges are made: all 48 pages of sura index 1, and page 603 of sura index 112, which
        // is then revised once through the dialog's first item.
        HifzData.addSura(home, 1);
        waitUntil(() -> HifzData.findHifzRange(1, 1).isActive());
        HifzData.addPages(home, 112, new int[]{603});
        waitUntil(() -> HifzData.findHifzRange(112, 603).isActive());
        HifzData.promptHifzUpdate(home, 112, 603);
        choose(0);
        waitUntil(() -> HifzData.findHifzRange(112, 603).revs == 1);

        homeMenu(home, R.id.backup_data);
        answer(R.id.button1);
        // 49 = 48 pages of the first range + 1 page of the second, so the backup stores one row
        // per page.
        assertEquals(49, hifzRows(home));

        // The remote hifz data is cleared and reloaded, so the ranges that come back can only come
        // from the local backup.
        App.userData.child("hifz").setValue(null);
        HifzData.reloadData(home, 0);
        waitUntil(() -> HifzData.mHifzRanges.isEmpty());
        homeMenu(home, R.id.restore_backup);
        answer(R.id.button1);
        waitUntil(() -> HifzData.mHifzRanges.size() == 2);
        assertEquals("Backup restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(48, HifzData.findHifzRange(1, 20).pagesCount);
        assertEquals(1, HifzData.findHifzRange(112, 603).revs);
        // Keys are the page index and then the sura index, three digits each, as in 603112.
        assertNotNull(stored("hifz/603112/ts"));
    }
}
