package com.dravevel.quran;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;

public class HomeTest extends AppTest {
    @Test
    public void launcherOpensHomeWithFourTabsAndReopensTheLastTab() {
        SplashActivity splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = started(splash, HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("My Hifz", tabs.getTabAt(0).getText().toString().trim());
        assertEquals("Bookmarks", tabs.getTabAt(3).getText().toString().trim());
        assertEquals(1, tabs.getSelectedTabPosition());

        tabs.getTabAt(3).select();
        home.finish();
        HomeActivity again = startHome();
        assertEquals(3, ((ViewPager) again.findViewById(R.id.quranViewPager)).getCurrentItem());
    }
}
