package com.dravevel.quran;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dravevel.quran.data.QData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** Runs the app under Robolectric with the content server of stubs/ behind the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startContentServer() throws Exception {
        ContentServer.start();
    }

    /** The app's static state outlives an application under Robolectric: start each test afresh. */
    @Before
    public void freshProcess() {
        App.prefLocale = "en";
        App.prefLocalePrompted = true;
        PageBrowserActivity.MaskStart = null;
        PageBrowserActivity.SelectedAya = null;
        PageBrowserActivity.ActivePageIndex = -1;
        PageBrowserActivity.ReadingStartPage = -1;
        TafseerActivity.activeTafseer = -1;
        HomeActivity.mStopDownloadChecking = false;
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets pending work settle: the main looper and the background tasks stay idle for a while. */
    static void settle() {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quietRounds = {0};
        waitUntil(() -> {
            boolean idle = background.getActiveCount() == 0 && background.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds[0] = idle ? quietRounds[0] + 1 : 0;
            return quietRounds[0] >= 4;
        });
    }

    static ActivityController<HomeActivity> homeController;

    static HomeActivity startHome() {
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        waitUntil(() -> App.userData != null && QData.mData != null);
        settle();
        return home;
    }

    static ListView list(Activity activity, int containerId) {
        return activity.findViewById(containerId).findViewById(android.R.id.list);
    }

    /** Picks an item of the home screen's options menu. */
    static void homeMenu(HomeActivity home, int itemId) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    static MenuItem homeMenuItem(HomeActivity home, int itemId) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** The home screen goes to the background and comes back, as after another screen closes. */
    static void returnHome() {
        homeController.pause().stop().restart().start().resume();
        settle();
    }

    /** The list on a home tab: 0 hifz, 1 index, 2 read, 3 bookmarks. */
    static ListView tabList(HomeActivity home, int tab) {
        ((ViewPager) home.findViewById(R.id.quranViewPager)).setCurrentItem(tab);
        settle();
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.quranViewPager + ":" + tab)
                .getView().findViewById(android.R.id.list);
    }

    /** A value of the signed-in user's data, read as the app reads it. */
    static Object stored(String path) {
        Object[] value = {null, false};
        App.userData.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil(() -> (Boolean) value[1]);
        return value[0];
    }

    /** The pages recorded as read today, under the date key the app writes. */
    static Object pagesReadToday() {
        return stored("activity/" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + "/pages");
    }

    static int imageOf(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Builds the activity that the given one started last, as Android would. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Clicks an AppDialog button: R.id.button1 (yes) or R.id.button2 (no). */
    static void answer(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        settle();
    }

    /** Clicks item n of the AppDialog's list. */
    static void choose(int n) {
        ListView items = dialog().findViewById(R.id.contentPanel);
        items.performItemClick(null, n, n);
        settle();
    }

    static void clickMenu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertNotNull("no menu item", item);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        settle();
    }

    static void click(View view) {
        assertTrue(view.performClick());
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
