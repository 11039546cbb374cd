/*
 * Checks that the display language is asked for on the first run, that the choice reaches other
 * screens such as the page reader, and that the home menu can change it later.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LanguageTest extends AppTest {
    @Test
    public void firstRunAsksForTheLanguageAndTheMenuChangesIt() {
        // Clearing the stored locale and the prompted flag makes the next home launch act as a
        // first run, so the language dialog shows.
        App.prefLocale = null;
        App.prefLocalePrompted = false;
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        assertEquals("Select Display Language", dialogText(R.id.title_text));
        // Choice 0 switches the tab titles to Arabic.
        choose(0);
        HomeActivity home = controller.get();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals("حفظي", tabs.getTabAt(0).getText().toString().trim());
        // Page index 49 must show its part title and sura name in the chosen language as well.
        PageBrowserActivity.createActivity(home, new PageBrowserActivity.Params() {{ pageIndex = 49; }});
        PageBrowserActivity reader = started(home, PageBrowserActivity.class);
        assertEquals("the other screens follow", "الجزء ٣", text(reader, R.id.partTitle));
        assertEquals("آل عمران", text(reader, R.id.headerSuraName));

        shadowOf(home).clickMenuItem(R.id.change_language);
        settle();
        choose(1);
        // Home is read from the controller again instead of reusing the earlier reference, and
        // choice 1 brings back the English tab titles.
        home = controller.get();
        tabs = home.findViewById(R.id.tabLayout);
        assertEquals("My Hifz", tabs.getTabAt(0).getText().toString().trim());
    }
}
