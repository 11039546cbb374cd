/*
 * Drives the app from a cold launch the way the launcher would. The launcher activity is resolved
 * from the package manager and built, and the activity it starts is built by hand, because
 * Robolectric only records started intents. The test then polls the main looper until the index
 * list inside the view pager has rows. It prints the screen's class, tabs and first rows, and
 * renders the window into a bitmap for the PNG.
 */
package com.dravevel.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import contentserver.ContentServer;

/**
 * Starts the app as Android does, from the manifest's launcher, hosted by Robolectric, with the
 * content server of stubs/ behind the JVM's proxy. Prints what the home screen shows and saves a
 * screenshot of it as target/home-screen.png. Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before any activity exists, so the app's first requests already find the server.
        ContentServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The same intent the launcher sends; setPackage limits resolution to this app's own
        // activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        // The class comes from the resolved ActivityInfo, so a change of launcher in the manifest
        // is followed; setup() runs create, start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Robolectric records the activity the splash starts instead of launching it. If the
        // splash starts none, next is null and the following line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        ListView index = null;
        // Up to 100 rounds, each advancing the looper clock by 100 ms (about 10 s in all) and
        // sleeping 20 ms so background threads can deliver. The loop stops once the list exists
        // and has rows; if it never does, index may still be null or empty below.
        for (int i = 0; i < 100 && (index == null || index.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Looked up afresh each round because the pager's fragment views appear only after the
            // looper runs.
            index = home.findViewById(R.id.quranViewPager).findViewById(android.R.id.list);
        }
        System.out.println("Screen: " + home.getClass().getSimpleName());
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText().toString().trim() + (tabs.getSelectedTabPosition() == i ? "  (selected)" : ""));
        // At most five rows; each row is a map keyed by the index adapter's column names.
        for (int i = 0; i < Math.min(5, index.getCount()); i++) {
            Map<?, ?> row = (Map<?, ?>) index.getItemAtPosition(i);
            System.out.println(row.get("index") + ". " + row.get("sura_name") + " - " + row.get("sura_info") + " - " + row.get("start_page") + " - " + row.get("aya_text"));
        }

        View window = home.getWindow().getDecorView();
        // The decor view's size is known only after setup laid it out. The class's NATIVE graphics
        // mode makes the draw render real pixels.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/home-screen.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/home-screen.png");
    }
}
