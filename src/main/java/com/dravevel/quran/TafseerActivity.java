/*
 * Shows commentary for one aya at a time in a swipeable pager, with controls to step between ayas
 * and to switch among the commentary sources in tafseerLinks. The pager has one page per aya. Page
 * positions run in reverse of the absolute aya index, and onPageSelected, gotoAya and the adapter
 * all use that same mapping. The selected source lives in the static activeTafseer, which is saved
 * to the activity's preferences. TafseerAyaFragment reads it when it loads, and the adapter's
 * getItemPosition asks live fragments to reload after a switch.
 */
package com.dravevel.quran;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.dravevel.quran.data.QData;
import com.dravevel.quran.ui.AppDialog;

public class TafseerActivity extends AppCompatActivity implements TafseerAyaFragment.OnFragmentInteractionListener {

    /**
     * Format strings indexed by activeTafseer. Each takes the 1-based sura and aya numbers in that
     * order. The first four zero-pad both numbers to three digits, so sura 2, aya 5 fills in as
     * 002005.
     */
    public static final String[] tafseerLinks = new String[] {
            "http://www.tafseer-source.example/quran/get_taf2.pl?/quran/tafseer/KATHEER/%03d%03d.html",
            "http://www.tafseer-source.example/quran/get_taf2.pl?/quran/tafseer/TABARY/%03d%03d.html",
            "http://www.tafseer-source.example/quran/get_taf2.pl?/quran/tafseer/GALALEEN/%03d%03d.html",
            "http://www.tafseer-source.example/quran/get_taf2.pl?/quran/tafseer/KORTOBY/%03d%03d.html",
            "http://www.tafseer-source.example/quran/get_db_taf.pl?src=en_yusufali&s=%d&a=%d",
            "http://www.tafseer-source.example/quran/get_db_taf.pl?src=tr_ozturk&s=%d&a=%d",
            "http://www.tafseer-source.example/quran/get_db_taf.pl?src=fr_hamidullah&s=%d&a=%d",
            "http://www.tafseer-source.example/quran/get_db_taf.pl?src=de_bubenheim&s=%d&a=%d",
            "http://www.tafseer-source.example/quran/get_db_taf.pl?src=id_muntakhab&s=%d&a=%d",
            "http://www.tafseer-source.example/quran/get_db_taf.pl?src=ms_basmeih&s=%d&a=%d",
    };

    /**
     * This is static so TafseerAyaFragment can read the current source without a reference to the
     * activity. The value -1 means it has not yet been read from preferences. Because the value
     * outlives a single activity instance in the same process, the stored choice is read only
     * once.
     */
    static int activeTafseer = -1;
    /**
     * This is indexed by activeTafseer like tafseerLinks, so the resource array needs a name for
     * every link index.
     */
    String[] tafseerNames;

    ViewPager mViewPager;
    TafseerPagerAdapter mPagesAdapter;
    QData.AyaInfo currAya;

    ViewPager.OnPageChangeListener mOnPageChangeListener =  new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Turns the pager position back into an absolute aya index. With 6236 pages, position
            // 6235 gives index 0 and position 0 gives index 6235. A new AyaInfo replaces currAya
            // rather than changing the old one.
            currAya = QData.fromAbsAya(mPagesAdapter.getCount() - position - 1);
            updateHeaderInfo();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    void updateHeaderInfo() {
        String suraName = QData.getSuraName(this, currAya.sura);
        TextView ayaInfo = findViewById(R.id.pageTitle);
        // Aya indices are 0-based, so the title shows aya index 0 as aya 1.
        ayaInfo.setText(getString(R.string.sura_aya_number, suraName, currAya.aya + 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setLocale(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tafseer);

        Intent intent = getIntent();
        // Preferences are read only on the first creation in the process. Later instances keep
        // whatever value the buttons or the dialog last set.
        if (activeTafseer == -1) {
            activeTafseer = getPreferences(MODE_PRIVATE).getInt("activeTafseer", 0);
        }

        if (tafseerNames == null) {
            tafseerNames = getResources().getStringArray(R.array.tafseer_list);
        }
        TextView tafseerName = findViewById(R.id.tafseerName);
        tafseerName.setText(tafseerNames[activeTafseer]);

        mPagesAdapter = new TafseerPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagesAdapter);

        // Sura and aya extras are 0-based indices. A missing extra falls back to 0.
        currAya = new QData.AyaInfo(intent.getIntExtra("sura", 0), intent.getIntExtra("aya", 0));

        // The page-change listener is added only in onStart, so this initial jump does not update
        // the header. That is why updateHeaderInfo is called right after it.
        gotoAya(currAya);
        updateHeaderInfo();
    }

    void gotoAya(QData.AyaInfo newAya) {
        // This is the inverse of the adapter's mapping. Absolute aya 0 lands on page 6235, and
        // absolute aya 6235 lands on page 0.
        int desiredPage = mPagesAdapter.getCount() - QData.toAbsAya(newAya) - 1;
        mViewPager.setCurrentItem(desiredPage);
    }

    public void onCloseWebView(View v) {
        this.finish();
    }

    public void onClickForward(View v) {
        // forwardAya changes currAya in place. Once the pager moves, onPageSelected replaces
        // currAya with a fresh AyaInfo for the new page.
        currAya.forwardAya();
        gotoAya(currAya);
    }
    public void onClickBackward(View v) {
        currAya.backwardAya();
        gotoAya(currAya);
    }

    public void onClickNextTafseer(View v) {
        // The index wraps around. With ten links, source 9 steps forward to 0.
        activeTafseer++;
        if (activeTafseer >= tafseerLinks.length) {
            activeTafseer = 0;
        }

        TextView tafseerName = findViewById(R.id.tafseerName);
        tafseerName.setText(tafseerNames[activeTafseer]);
        getPreferences(MODE_PRIVATE).edit().putInt("activeTafseer", activeTafseer).apply();
        // notifyDataSetChanged makes the pager call getItemPosition for each live fragment. That
        // call is where fragments built for the old source reload.
        mPagesAdapter.notifyDataSetChanged();
    }

    public void onClickPrevTafseer(View v) {
        activeTafseer--;
        if (activeTafseer < 0) {
            // Stepping back from source 0 wraps to the last index, 9 with ten links.
            activeTafseer = tafseerLinks.length - 1;
        }
        TextView tafseerName = findViewById(R.id.tafseerName);
        tafseerName.setText(tafseerNames[activeTafseer]);
        getPreferences(MODE_PRIVATE).edit().putInt("activeTafseer", activeTafseer).apply();
        mPagesAdapter.notifyDataSetChanged();
    }

    public void onClickBrowse(View v) {
        Context context = v.getContext();
        AppDialog builder = new AppDialog(context);
        builder.setTitle(R.string.select_tafseer);
        builder.setItems(tafseerNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The list index is used directly as the link index. This relies on tafseerNames
                // and tafseerLinks being in the same order.
                activeTafseer = which;
                getPreferences(MODE_PRIVATE).edit().putInt("activeTafseer", activeTafseer).apply();

                TextView tafseerName = findViewById(R.id.tafseerName);
                tafseerName.setText(tafseerNames[activeTafseer]);
                mPagesAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton();
        builder.show();
    }

    /**
     * Builds a fresh fragment for each pager position, using the reversed position-to-aya mapping.
     */
    private class TafseerPagerAdapter extends FragmentStatePagerAdapter {
        public TafseerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            QData.AyaInfo aya = QData.fromAbsAya(getCount() - position - 1);
            return TafseerAyaFragment.newInstance(aya.sura, aya.aya);
        }

        @Override
        public int getCount() {
            // This fixed count sets the range of positions and absolute aya indices, 0 through
            // 6235.
            return 6236;
        }

        @Override
        public int getItemPosition(Object object) {
            // The superclass result is returned, so the pager keeps every fragment in place. A
            // source switch therefore reloads existing pages through checkUpdate instead of
            // recreating them.
            TafseerAyaFragment f = (TafseerAyaFragment) object;
            if (f != null) {
                f.checkUpdate();
            }
            return super.getItemPosition(object);
        }
    }

    public Action getIndexApiAction() {
        return Actions.newView("Quran Hafiz Tafseer", "http://quran.example");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Adding the listener here and removing it in onStop means page changes update currAya
        // only while the activity is started.
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        // Starts a view action in onStart and ends the same action in onStop.
        FirebaseUserActions.getInstance().start(getIndexApiAction());
    }

    @Override
    public void onStop() {
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        FirebaseUserActions.getInstance().end(getIndexApiAction());
        super.onStop();

    }
}
