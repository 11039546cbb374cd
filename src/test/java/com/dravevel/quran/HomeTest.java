/*
 * Exercises the home screen under Robolectric: starting from the splash activity, checking the tab
 * bar, keeping the selected tab across a relaunch, and the share menu that offers two store links
 * picked from a chooser dialog.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {
    @Test
    public void launcherOpensHomeWithFourTabsAndReopensTheLastTab() {
        // The splash activity is set up first so that the home activity it starts is the one
        // checked, rather than launching home directly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = started(splash, HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("My Hifz", tabs.getTabAt(0).getText().toString().trim());
        assertEquals("Bookmarks", tabs.getTabAt(3).getText().toString().trim());
        // On a first launch the second tab, position 1, is selected, not the first.
        assertEquals(1, tabs.getSelectedTabPosition());

        // Selecting tab 3 and finishing home before starting it again checks that the last tab
        // comes back; the pager's current item must then be 3.
        tabs.getTabAt(3).select();
        home.finish();
        HomeActivity again = startHome();
        assertEquals(3, ((ViewPager) again.findViewById(R.id.quranViewPager)).getCurrentItem());
    }

    @Test
    public void shareTheAppWithAndroidOrIosUsers() {
        HomeActivity home = startHome();
        homeMenu(home, R.id.share_app);
        assertEquals("Share with", dialogText(R.id.title_text));
        // Position 1 gives the iOS link and position 0 the Android one; each share is wrapped in a
        // system chooser, so the text is read from the chooser's EXTRA_INTENT.
        choose(1);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://itunes.apple.com/us/app/quran-hafiz/id1384358953?ls=1&mt=8", share.getStringExtra(Intent.EXTRA_TEXT));
        homeMenu(home, R.id.share_app);
        choose(0);
        share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.dravevel.quran", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
