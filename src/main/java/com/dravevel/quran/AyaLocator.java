package com.dravevel.quran;

import android.util.Log;
import android.view.View;

import com.dravevel.quran.data.PageMap;

import java.util.List;

/**
 * Locates a page aya clicked or tapped on the view, and uses the loaded page map to detect which aya it is
 * The found aya will be delivered in a foundAya callback.
 */
abstract class AyaLocator {
    AyaLocator(View view, int clickXPos, int clickYPos, final int zeroBasedPageNumber) {
        final int imageHeight = view.getHeight();
        final int imageWidth = view.getWidth();
        final int clickLineNo = clickYPos * 15 / imageHeight;
        // Arabic text is from right to left, so we inverse x units
        final int clickPosInLine = 1000 - (clickXPos * 1000 / imageWidth);
        PageMap.getPageData(view.getContext(), zeroBasedPageNumber, new PageMap.IGetDataCallback() {
            @Override
            public void onSuccess(PageMap.PageMapData data) {
                // We need to scan this list backwards to detect which aya was the previous one
                List<PageMap.AyaLocation> list = data.child_list;
                boolean foundAya = false;
                for (int iAya = list.size() - 1; iAya >= 0; iAya--) {
                    PageMap.AyaLocation ayaLoc = list.get(iAya);
                    // Skips ayas that start after the tap. The last aya starting at or before it
                    // is the tapped one.
                    if (ayaLoc.sline >= clickLineNo && (ayaLoc.sline != clickLineNo || ayaLoc.spos > clickPosInLine))
                        continue;
                    foundAya = true;
                    AyaLocator.this.foundAya(ayaLoc.sura - 1, ayaLoc.aya - 1, true);
                    break;
                }
                if (!foundAya)
                    AyaLocator.this.notFound(0);
            }
        });
    }

    public abstract void foundAya(int suraIndex, int ayaIndex, boolean positionIsExact);
    public void notFound(int errorCode) {
        Log.d(AyaLocator.class.getName(), "Failed to locate Aya");
    }
}
