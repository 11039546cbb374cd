package com.dravevel.quran;

import static org.junit.Assert.assertArrayEquals;

import android.view.View;

import com.dravevel.quran.data.QData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AyaLocatorTest extends AppTest {
    /** The sura and aya that a tap at (x, y) on a 1000 x 1500 page finds. */
    static int[] tap(int pageIndex, int x, int y) {
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 1000, 1500);
        int[][] found = {null};
        new AyaLocator(page, x, y, pageIndex) {
            @Override
            public void foundAya(int suraIndex, int ayaIndex, boolean positionIsExact) {
                found[0] = new int[]{suraIndex, ayaIndex};
            }
        };
        waitUntil(() -> found[0] != null);
        return found[0];
    }

    @Test
    public void findsTheAyaByLineAndPositionFromTheRight() {
        QData.getData(RuntimeEnvironment.getApplication(), data -> { });
        // page 1 holds seven ayas over its 15 lines: the second starts on line 2, 142 thousandths from the right
        assertArrayEquals(new int[]{0, 0}, tap(0, 999, 0));
        assertArrayEquals(new int[]{0, 0}, tap(0, 900, 250));
        assertArrayEquals(new int[]{0, 1}, tap(0, 800, 250));
        assertArrayEquals(new int[]{0, 6}, tap(0, 0, 1499));
        // page 2: five ayas of three lines each; the end of line 2 is still the first
        assertArrayEquals(new int[]{1, 0}, tap(1, 10, 250));
        assertArrayEquals(new int[]{1, 1}, tap(1, 990, 350));
    }
}
