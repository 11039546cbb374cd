package com.dravevel.quran;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotDebugTest extends AppTest {
    static void shot(Activity a, String name) throws Exception {
        View w = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/dbg/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void shotDialog(String name) throws Exception {
        View w = dialog().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1,w.getWidth()), Math.max(1,w.getHeight()), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/dbg/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void shots() throws Exception {
        HomeActivity home = startHome();
        com.dravevel.quran.data.HifzData.addSura(home, 2);
        settle();
        PageBrowserActivity r = ReaderTest.openReader(home, 49);
        shot(r, "reader");
        View pv = ReaderTest.pageView(r);
        android.view.ViewGroup m = pv.findViewById(R.id.ayaMarkers);
        for (int i = 0; i < m.getChildCount(); i++) { View c = m.getChildAt(i); System.out.println("DBG marker " + c.getLeft()+","+c.getTop()+" "+c.getWidth()+"x"+c.getHeight()+" vis="+c.getVisibility()+" bg="+c.getBackground()); }
        android.view.ViewGroup bg = pv.findViewById(R.id.hifzBgContainer);
        System.out.println("DBG bg " + bg.getWidth()+"x"+bg.getHeight()+" n="+bg.getChildCount());
        for (int i = 0; i < bg.getChildCount(); i++) { View c = bg.getChildAt(i); System.out.println("DBG band " + c.getLeft()+","+c.getTop()+" "+c.getWidth()+"x"+c.getHeight()); }
        View img = pv.findViewById(R.id.quranPageImage);
        System.out.println("DBG img " + img.getWidth()+"x"+img.getHeight() + " scroller " + pv.findViewById(R.id.pageImageScroller).getHeight());
        click(r.findViewById(R.id.maskStartButton));
        settle();
        click(r.findViewById(R.id.mainBackButton)); 
        r.onClickMaskButton(null); settle(); 
        r.onClickLineMask(null); settle(); r.onClickLineMask(null); settle();
        shot(r, "reader-mask");
        tabList(home, 0); shot(home, "hifz");
        tabList(home, 2); shot(home, "read");
        home.onClickLogin(null);
        com.dravevel.quran.data.HifzData.promptHifzUpdate(home, 2, 49); settle(); shotDialog("dialog");
    }
}
