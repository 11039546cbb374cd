/*
 * Shows the mushaf pages in a ViewPager whose positions run in reverse (page index = 603 -
 * position). On top of the pages it draws a reading mask, aya selection and highlights, hifz bands
 * and buttons, bookmarks and a reading-session badge. Shared state lives mostly in static fields
 * (ActivePageIndex, MaskStart, SelectedAya, ReadingStartPage). createActivity sets these before
 * the activity starts, and the static helpers and the nested page fragment read and write them.
 * Each page view is tagged with its page index, its hifz ranges and its page map, and asynchronous
 * callbacks fill those tags before the overlays are rebuilt. updateMask and updateHifzButtons
 * retry after 300 ms while the pager has no usable page views yet.
 */
package com.dravevel.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.HifzData;
import com.dravevel.quran.data.PageMap;
import com.dravevel.quran.data.QData;
import com.dravevel.quran.ui.AppDialog;
import com.dravevel.quran.ui.QuranSearchDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PageBrowserActivity extends android.support.v4.app.FragmentActivity {
    /**
     * Location of the aya where the reading mask starts; null means mask mode is off. Its page
     * field is compared as page - 1 against 0-based page indexes throughout, so it is one higher
     * than ActivePageIndex for the same page.
     */
    public static PageMap.AyaLocation MaskStart;
    /**
     * Aya currently highlighted, or null. It is static so that updateSelectedAya and
     * createAyatButtons can match it against each aya button's AyaLocation from any page.
     * onKeyDown compares its page field directly with ActivePageIndex.
     */
    static QData.AyaInfo SelectedAya;
    /**
     * Reacts to the local "update-hifz-data" broadcast. It first rebuilds every attached page's
     * hifz range tag and overlays, then re-reads the active page's tag for the heart and
     * next/previous buttons; the order matters because the buttons read the tag refreshPagerViews
     * writes. The receiver is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver onHifzUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPagerViews(mViewPager);
            updateHifzButtons(mViewPager);
        }
    };
    /**
     * Last state passed to showPageTools; togglePageTools flips it, so it must be kept in step by
     * every caller going through showPageTools.
     */
    static boolean pageToolsShown;
    ViewPager mViewPager;
    /**
     * 0-based page on screen. -1 means unset, which makes onCreate fall back to the saved
     * lastReadPage preference. It is static so createActivity can set it before the activity
     * exists, and it keeps its value for later launches in the same process.
     */
    static int ActivePageIndex = -1;
    /**
     * Page where the current reading session began, or -1 when no session runs. The badge shows
     * ActivePageIndex - ReadingStartPage + 1, and qualifyForForwardReading, confirmSetReadingStop
     * and the page menu branch on it.
     */
    static int ReadingStartPage = -1;
    /**
     * Millisecond timestamp of the session start; qualifyForForwardReading requires more than 20
     * seconds per page read since this time.
     */
    static long ReadingStartTime;
    /**
     * Whether the active page is bookmarked, fed by hasPageMark in onPageSelected and by
     * onClickBookmark. The page menu uses it to keep only one of the add or remove bookmark items.
     */
    boolean bookmarkActive = false;

    /**
     * Maps pager positions to pages in reverse: getItem(0) builds page number 604 and getItem(603)
     * builds page number 1. Being a state adapter, it keeps fragments only near the current
     * position, so page views are attached and detached, and the code finds them through their
     * index tags.
     */
    private class QuranPagerAdapter extends FragmentStatePagerAdapter {
        private Fragment mCurrentFragment;

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        QuranPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Example: position 0 gives page number 604 (index 603); position 603 gives page
            // number 1 (index 0).
            int pageNumber = this.getCount() - position;

            return QuranPageFragment.newInstance(pageNumber);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.page) + getString(R.string.space) + (position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment the pager treats as current, so onDownloadImage can reload that
            // fragment's image.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Fixed page count; getActivePageIndex, gotoPage and onCreate convert between
            // positions and page indexes with this value.
            return 604;
        }
    }

    /**
     * Reloads the current fragment's image under the name built from ActivePageIndex. The extra
     * true argument is passed only here; the loads in onCreateView and the retry button pass none.
     */
    public void onDownloadImage(View view) {
        QuranPagerAdapter adapter = (QuranPagerAdapter) mViewPager.getAdapter();
        Fragment current = adapter.getCurrentFragment();
        new LoadAndSetImage(current, QuranPageFragment.getPageImageName(ActivePageIndex))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Launch options for createActivity, where -1 or false means not given. pageIndex takes
     * priority over suraIndex. maskSuraIndex turns on the mask at that sura, and startReading
     * begins a reading session at the chosen page.
     */
    public static class Params {
        public int pageIndex = -1;
        int suraIndex = -1;
        int maskSuraIndex = -1;
        boolean startReading = false;

        protected QData.AyaInfo selectedAya = null;
    }


    /**
     * Writes the launch state into the static fields and only then starts the activity, so
     * onCreate finds ActivePageIndex already set. Example: suraIndex 1 without pageIndex sets
     * ActivePageIndex to that sura's sp minus 1. With neither index given, ActivePageIndex keeps
     * its previous value, and onCreate uses the saved page only if that value is -1.
     */
    public static void createActivity(Context context, Params params) {
        if (params.pageIndex != -1)
            ActivePageIndex = params.pageIndex;
        else if (params.suraIndex != -1)
            ActivePageIndex = QData.getSuraInfo(params.suraIndex).sp - 1;

        // The selection is replaced on every launch, including with null, which clears any
        // highlight left from a previous launch.
        SelectedAya = params.selectedAya;
        // Uses ActivePageIndex as computed above, so a session can start from either a page or a
        // sura; without startReading any previous session is cleared.
        ReadingStartPage = params.startReading ? ActivePageIndex : -1;

        if (params.maskSuraIndex != -1) {
            // With only a sura given, the mask starts at aya 0 of that sura. With a page given, it
            // starts at the aya that pageStartAyaIndex returns for that page and sura.
            int startAyaIndex = 0;
            if (params.pageIndex != -1) {
                QData.AyaInfo startAya = QData.pageStartAyaIndex(params.pageIndex, params.maskSuraIndex);
                startAyaIndex = startAya.aya;
            }
            // The context here is the caller's, so setMaskStart only stores MaskStart; the mask is
            // drawn later by updateMask in onCreate's data callback.
            setMaskStart(context, new QData.AyaInfo(params.maskSuraIndex, startAyaIndex));
        }

        Intent intent = new Intent(context, PageBrowserActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.setLocale(this);

        // The last page saved by onPageSelected is used only when no launch set a page; the
        // default is index 0.
        if (ActivePageIndex == -1) {
            SharedPreferences pref = getSharedPreferences("Activities", Context.MODE_PRIVATE);
            ActivePageIndex = pref.getInt("lastReadPage", 0);
        }
        // Session timing restarts whenever the activity is created, including for a session begun
        // in createActivity.
        ReadingStartTime = System.currentTimeMillis();

        // The screen stays on while this window is shown, so reading does not time out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_page_browser);
        QuranPagerAdapter pagerAdapter = new QuranPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.quranViewPager);

        mViewPager.setAdapter(pagerAdapter);
        // Registered after the adapter is set, because the receiver walks the pager's children.
        LocalBroadcastManager.getInstance(this).registerReceiver(onHifzUpdate,
                new IntentFilter("update-hifz-data"));

        // Tools start hidden; showPageTools slides the toolbars off-screen by their own size.
        showPageTools(false);
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        // Positioning waits for QData to load, because onPageSelected reads QData.mData for the
        // header labels. If the pager already sits at the target position, setCurrentItem would
        // not report a page selection, so onPageSelected is called directly. Example:
        // ActivePageIndex 0 gives destination position 603.
        QData.getData(this, new QData.IGetDataCallback<QData.Data>() {
            @Override
            public void onSuccess(QData.Data data) {
                int index = mViewPager.getCurrentItem();
                int destinationIndex = mViewPager.getAdapter().getCount() - 1 - ActivePageIndex;
                if (destinationIndex != index)
                    mViewPager.setCurrentItem(destinationIndex);
                else
                    onPageChangeListener.onPageSelected(destinationIndex);

                // Applies any mask set by createActivity once data and pages are available;
                // updateMask itself retries while no page views are attached.
                updateMask(mViewPager);
            }
        });
    }

    /**
     * Describes the view action reported to Firebase user actions; onStart starts it and onStop
     * ends it, so both must build the same action.
     */
    public Action getAction() {
        return Actions.newView("Quran Hafiz Pages Browser", "http://quran.example");
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseUserActions.getInstance().start(getAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setLocale(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseUserActions.getInstance().end(getAction());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. The static fields stay set after the activity is
        // gone and are reused on the next launch.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onHifzUpdate);
        mViewPager.removeOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Back key: it first leaves mask mode if the active page is at or after the mask page, then
     * clears a selection on the active page, then may ask to save reading progress, and otherwise
     * falls through to the default back handling. In mask mode the volume keys move the mask by
     * one aya; otherwise they turn pages. Returning true consumes the key so the system volume
     * does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MaskStart != null && ActivePageIndex >= MaskStart.page - 1) {
                MaskStart = null;
                SelectedAya = null;
                hideMaskGuide();
                updateMask();
                return true;
            }
            // Clears the selection only when it lies on the page being viewed; a selection on
            // another page lets Back continue to the next check.
            if (SelectedAya != null && SelectedAya.page == ActivePageIndex) {
                SelectedAya = null;
                updateSelectedAya(mViewPager);
                return true;
            }
            // When the reading-pace rule holds, a dialog takes over closing the activity and the
            // key is consumed.
            if (promptReadingModeExit())
                return true;
        } else if (MaskStart != null) {
            // Shared by both volume keys: it moves the mask to the resolved location and redraws
            // it. A failed lookup leaves the mask unchanged.
            PageMap.IGetMapLocationCallback callback = new PageMap.IGetMapLocationCallback() {
                @Override
                public void onSuccess(PageMap.AyaLocation loc) {
                    MaskStart = loc;
                    updateMask();
                }

                @Override
                public void onFailure(int errorCode) {
                }
            };
            // Volume up moves the mask back one aya. If the pager is not on the mask's page, it
            // also jumps there so the mask is in view.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                hideMaskGuide();
                QData.AyaInfo ayaInfo = new QData.AyaInfo(MaskStart);
                ayaInfo.backwardAya();
                PageMap.getAyaLocation(this.getApplicationContext(), ayaInfo, callback);
                int actualPage = getActivePageIndex();
                if (actualPage != MaskStart.page - 1) {
                    gotoPage(MaskStart.page - 1);
                    updateMask();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                hideMaskGuide();
                int actualPage = getActivePageIndex();
                if (actualPage != MaskStart.page - 1) {
                    gotoPage(MaskStart.page - 1);
                    updateMask();
                } else {
                    QData.AyaInfo ayaInfo = new QData.AyaInfo(MaskStart);
                    ayaInfo.forwardAya();
                    PageMap.getAyaLocation(getApplicationContext(), ayaInfo, callback);
                }
                return true;
            }
        } else {
            // Without a mask, volume down moves forward a page and volume up moves back, through
            // the same handlers as the on-screen buttons.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                onClickForward(null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                onClickBackward(null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On-screen back: it clears the mask and selection, or else offers to save reading progress,
     * or else closes. Unlike the back key, it does not check which page the mask is on.
     */
    public void onClickBack(View view) {
        if (MaskStart != null) {
            MaskStart = null;
            SelectedAya = null;
            updateMask();
            return;
        }
        if (promptReadingModeExit())
            return;
        finish();
    }

    public void onClickBackward(View view) {
        // Pages run in reverse, so going back a page raises the pager position by one; ViewPager
        // clamps positions beyond either end.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    public void onClickForward(View view) {
        // Forward means the next page, which lowers the pager position by one.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    /**
     * Converts a 0-based page index to a pager position (603 - pageIndex with 604 pages), then
     * restyles aya buttons and highlights in the views already attached. Example: pageIndex 10
     * goes to position 593.
     */
    void gotoPage(int pageIndex) {
        mViewPager.setCurrentItem(mViewPager.getAdapter().getCount() - pageIndex - 1);
        updateSelectedAya(mViewPager);
    }

    void hideMaskGuide() {
    }

    public void onClickAyaMask(View view) {
        // Tapping the aya mask has the same effect as tapping the line mask: the mask advances one
        // aya.
        onClickLineMask(view);
    }

    /**
     * Runs on each page change and once from onCreate. It records and persists ActivePageIndex,
     * then refreshes the bookmark state, hifz buttons, header labels, reading badge and mask for
     * the new page.
     */
    ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Read from the pager instead of from position, using index = 603 - currentItem, so
            // the direct call from onCreate follows the same rule.
            ActivePageIndex = getActivePageIndex(mViewPager);
            SharedPreferences pref = getSharedPreferences("Activities", Context.MODE_PRIVATE);
            // apply() saves the preference in the background; onCreate reads this key when no page
            // was given at launch.
            pref.edit().putInt("lastReadPage", ActivePageIndex).apply();
            final ImageView bookmarkBtn = findViewById(R.id.bookmarkButton);
            if (bookmarkBtn != null) {
                // The bookmark icon and bookmarkActive are set by two separate hasPageMark calls.
                // The icon update is skipped when the layout has no bookmark button, but
                // bookmarkActive is still set.
                BookmarkList.hasPageMark(ActivePageIndex, new App.IBooleanResult() {
                    @Override
                    public void onResult(Boolean ack) {
                        bookmarkBtn.setImageResource(ack ? R.drawable.ic_bookmark
                                : R.drawable.ic_bookmark_border);
                    }
                });
            }

            BookmarkList.hasPageMark(ActivePageIndex, new App.IBooleanResult() {
                @Override
                public void onResult(Boolean ack) {
                    bookmarkActive = ack;
                }
            });

            updateHifzButtons(mViewPager);
            // Header texts need the loaded data; until it loads, they keep their previous values.
            if (QData.mData != null) {
                // The 1-based number of the sura at the start of the page, for both the sura name
                // lookup and the sura number label.
                String suraNumber = String.valueOf(QData.pageStartSuraIndex(ActivePageIndex) + 1);
                // The same 1-based number string drives both the sura name lookup and the visible
                // number, e.g. sura index 0 shows "1".
                String suraName = QData.getSuraName(PageBrowserActivity.this, suraNumber);
                ((TextView) findViewById(R.id.headerSuraName)).setText(suraName);

                ((TextView) findViewById(R.id.suraNumber)).setText(suraNumber);
                ((TextView) findViewById(R.id.suraTitle)).setText(suraName);
                ((TextView) findViewById(R.id.partTitle))
                        .setText(getString(R.string.part_label, QData.pageToPart(ActivePageIndex)));

                TextView pageTitle = findViewById(R.id.pageNumber);
                // page_number receives the 1-based page number, e.g. index 0 shows 1.
                pageTitle.setText(getString(R.string.page_number, ActivePageIndex + 1));
            }
            TextView readingMark = findViewById(R.id.reading_badge);
            // Example: a session started at index 10, now on index 12, shows 3 pages read.
            if (ReadingStartPage != -1) {
                readingMark.setVisibility(View.VISIBLE);
                int readPagesCount = ActivePageIndex - ReadingStartPage + 1;
                readingMark.setText(String.valueOf(readPagesCount));
            } else
                readingMark.setVisibility(View.GONE);

            // Redraws the mask because the active page decides which attached page scrolls to the
            // mask line.
            updateMask();
        }
    };

    public int getActivePageIndex() {
        return getActivePageIndex(mViewPager);
    }

    static int getActivePageIndex(ViewPager vp) {
        // Example: with 604 pages, position 0 is page index 603 and position 603 is index 0.
        return vp.getAdapter().getCount() - vp.getCurrentItem() - 1;
    }

    private void updateMask() {
        updateMask(this.mViewPager);
    }

    /**
     * Retry used while the pager has no children or the mask page's image is not measured yet. new
     * Handler() uses the calling thread's looper, so this must be called from a thread that has
     * one.
     */
    static void delayedUpdateMask(final ViewPager viewPager, int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMask(viewPager);
            }
        }, delayMillis);
    }

    static void updateMask(View view) {
        updateMask(view.getContext());
    }

    /**
     * Draws the reading mask on every attached page. Pages after the mask page get a full-width
     * aya mask on the first line and a line mask over the remaining height. The mask page is
     * covered from the mask's line down, with a partial aya mask on that line. Earlier pages are
     * cleared. It also switches the header buttons between mask mode and normal mode, and needs a
     * context that is the Activity holding quranViewPager.
     */
    static void updateMask(Context context) {
        Window window = ((Activity) context).getWindow();
        final ViewPager viewPager = window.findViewById(R.id.quranViewPager);
        int maxSubViewsCount = viewPager.getChildCount();

        // No fragment views are attached yet, so it tries again in 300 ms instead of leaving the
        // mask undrawn.
        if (maxSubViewsCount == 0) {
            delayedUpdateMask(viewPager, 300);
            return;
        }
        // The pager's nearest View parent holds the back, help and start buttons. In mask mode,
        // back gets the primary color and help replaces start.
        View mainLayout = getParentView(viewPager);
        if (mainLayout != null) {
            View mainBack = mainLayout.findViewById(R.id.mainBackButton);
            View help = mainLayout.findViewById(R.id.maskHelpButton);
            View start = mainLayout.findViewById(R.id.maskStartButton);
            mainBack.setBackgroundResource(MaskStart == null ? R.color.bg_transparent : R.color.primary);
            help.setVisibility(MaskStart == null ? View.GONE : View.VISIBLE);
            start.setVisibility(MaskStart == null ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < maxSubViewsCount; i++) {
            View pageImage;
            View pageView = viewPager.getChildAt(i);
            // Each page root carries its 0-based page index as its plain tag, set in onCreateView.
            int index = (int) pageView.getTag();
            final TextView pageMask = pageView.findViewById(R.id.pageMaskButton);
            float lheight;
            {
                pageImage = pageView.findViewById(R.id.quranPageImage);
                int height = pageImage.getMeasuredHeight();
                int width = pageImage.getMeasuredWidth();
                // Treats the page image as 15 equal line bands, with integer division first:
                // height 1500 gives 100 per line, and height 1510 also gives 100.
                lheight = height / 15;
                View lineMask = pageView.findViewById(R.id.lineMask);
                View ayaMask = pageView.findViewById(R.id.ayaMask);
                RelativeLayout.LayoutParams lineMaskParams = (RelativeLayout.LayoutParams) lineMask.getLayoutParams();
                RelativeLayout.LayoutParams ayaMaskParams = (RelativeLayout.LayoutParams) ayaMask.getLayoutParams();

                if (MaskStart != null && MaskStart.page - 1 <= index) {
                    // A page after the mask page: the aya mask spans the whole first line, the
                    // line mask takes the rest of the height, and the aya number button is hidden.
                    if (MaskStart.page - 1 < index) {
                        ayaMaskParams.width = width;
                        ayaMaskParams.height = (int) lheight;
                        ayaMaskParams.topMargin = 0;
                        lineMaskParams.height = (int) (height - lheight);
                        pageMask.setVisibility(View.GONE);
                    } else if (width == 0 || height == 0) {
                        delayedUpdateMask(viewPager, 300);
                    } else {
                        // Aya mask width is width*(1000 - spos)/1000 plus a third of a line.
                        // Example: width 1000, spos 400, lheight 90 gives 600 + 30 = 630.
                        ayaMaskParams.width = width * (1000 - MaskStart.spos) / 1000 + Math.round(lheight / 3);
                        ayaMaskParams.height = (int) lheight;
                        // The mask line's top is sline*height/15, and the line mask covers the (15
                        // - sline - 1) lines below it. Example: sline 4, height 1500 gives top 400
                        // and line mask 10*1500/15 = 1000.
                        ayaMaskParams.topMargin = MaskStart.sline * height / 15;
                        lineMaskParams.height = Math.round((15 - MaskStart.sline - 1) * height / 15);
                        pageMask.setVisibility(View.VISIBLE);
                        // The number button shows MaskStart.aya and is placed at the aya's end
                        // position, in the same way as the regular aya buttons.
                        pageMask.setText(String.valueOf(MaskStart.aya));
                        resizeAndLocateAyaButton(pageMask, MaskStart, height, width);
                        // Makes the masked aya the selection, so the updateSelectedAya call just
                        // below highlights it.
                        SelectedAya = new QData.AyaInfo(MaskStart);
                    }
                } else {
                    // With no mask, or on a page before the mask page, both masks collapse to zero
                    // size.
                    lineMaskParams.height = 0;
                    ayaMaskParams.width = 0;
                    pageMask.setVisibility(View.GONE);
                }
                // Runs once per attached page, and each call restyles every aya button under the
                // pager.
                updateSelectedAya(viewPager);
            }
            final View ayaMask = pageView.findViewById(R.id.ayaMask);
            // The layout params were changed in place, so a new layout must be requested for them
            // to take effect.
            ayaMask.requestLayout();
            final View lineMask = pageView.findViewById(R.id.lineMask);
            lineMask.requestLayout();

            if (MaskStart != null) {
                final ScrollView scrollView = (ScrollView) findParentWithId(ayaMask, R.id.pageImageScroller);

                if (scrollView != null)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Back may have cleared the mask in the meantime.
                            if (MaskStart == null)
                                return;
                            if (MaskStart.page - 1 == ActivePageIndex) {
                                int lineHeight = ayaMask.getHeight();
                                // A zero height means the mask has not been laid out yet, so the
                                // scroll is skipped.
                                if (lineHeight <= 0)
                                    return;
                                // Example: line height 100, mask top 400: the range 300 to 600 is
                                // made visible.
                                scrollIntoView(scrollView, ayaMask.getTop() - lineHeight, 3 * lineHeight);
                            } else if (MaskStart.page - 1 == ActivePageIndex + 1) {
                                int lineHeight = ayaMask.getHeight();
                                scrollIntoView(scrollView, 14 * lineHeight, lineHeight);
                            }
                        }
                    }, 100);
            }
        }
    }

    /**
     * Scrolls by the least amount that makes the range from top to top + height visible, and
     * favours top when the range is taller than the viewport. Example: viewport 800, scroll 0, top
     * 900, height 200 gives newScroll 300; with height 1000, 1100 is clipped back to 900 so top
     * stays visible. A range above the viewport scrolls up to top.
     */
    static void scrollIntoView(ScrollView scrollView, int top, int height) {
        int sHeight = scrollView.getHeight();
        int scrolly = scrollView.getScrollY();

        Log.d("Scrolling", "ScrollIntoView: Top(" + top + ")," + "Height: (" + height + ")");
        int newScroll = scrolly;
        if ((top + height) > sHeight + scrolly) {
            newScroll = (top + height) - sHeight;
            Log.d("Scrolling", "Down(" + String.valueOf(newScroll) + ")");
        }
        if (newScroll > top) {
            newScroll = top;
            Log.d("Scrolling", "Up(" + String.valueOf(newScroll) + ")");
        }
        // No scroll is started when the position would not change.
        if (newScroll != scrolly)
            scrollView.smoothScrollTo(0, newScroll);
    }

    /**
     * Advances the mask one aya. It starts from the current mask when the mask is on the active
     * page, otherwise from the first aya of the active page, and then calls forwardAya on that
     * starting point. It reads MaskStart.page, so mask mode must already be on.
     */
    public void onClickLineMask(View view) {
        int page = MaskStart.page - 1;
        QData.AyaInfo ayaInfo = page != ActivePageIndex ? QData.getPageFirstAyaInfo(ActivePageIndex)
                : new QData.AyaInfo(MaskStart);
        if (ayaInfo != null) {
            ayaInfo.forwardAya();
            setMaskStart(this, ayaInfo);
        }
        showPageTools(false);
        hideMaskGuide();
    }

    /**
     * Resolves a sura/aya pair to a page location and stores it as MaskStart. The redraw happens
     * only when the context's exact class is this activity, so a call with another context only
     * leaves MaskStart set. Failures leave MaskStart unchanged.
     */
    static void setMaskStart(final Context context, QData.AyaInfo ayaInfo) {
        PageMap.getAyaLocation(context, ayaInfo.sura, ayaInfo.aya, new PageMap.IGetMapLocationCallback() {
            @Override
            public void onSuccess(PageMap.AyaLocation location) {
                MaskStart = location;

                if (context.getClass() == PageBrowserActivity.class)
                    updateMask(context);
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
    }

    /**
     * Slides the top and bottom toolbars and the side page buttons in or out with a delayed
     * transition. When hidden, they get negative margins of their own size: toolbars keep one
     * pixel on screen, side buttons none. The main back button shows only while the tools are
     * hidden. Returns early when the window has no pager.
     */
    static void showPageTools(Context context, boolean showTools) {
        Window window = ((Activity) context).getWindow();
        ViewGroup vg = window.findViewById(R.id.quranViewPager);
        if (vg == null)
            return;

        vg = window.findViewById(R.id.pageViewTools);
        View top = window.findViewById(R.id.toolbar);
        View bottom = window.findViewById(R.id.bottom_toolbar);
        View forward = window.findViewById(R.id.forwardButton);
        View backward = window.findViewById(R.id.backwardButton);
        View main_back = window.findViewById(R.id.mainBackButton);
        // Must come before the margin changes so the transition captures the starting layout and
        // animates them.
        TransitionManager.beginDelayedTransition(vg);
        RelativeLayout.LayoutParams t_params = (RelativeLayout.LayoutParams) top.getLayoutParams();
        RelativeLayout.LayoutParams b_params = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        RelativeLayout.LayoutParams fw_params = (RelativeLayout.LayoutParams) forward.getLayoutParams();
        RelativeLayout.LayoutParams bw_params = (RelativeLayout.LayoutParams) backward.getLayoutParams();

        main_back.setVisibility(showTools ? View.INVISIBLE : View.VISIBLE);
        if (showTools) {
            t_params.topMargin = 0;
            b_params.bottomMargin = 0;
            fw_params.leftMargin = 0;
            bw_params.rightMargin = 0;
        } else {
            t_params.topMargin = -t_params.height + 1;
            b_params.bottomMargin = -b_params.height + 1;
            fw_params.leftMargin = -fw_params.width;
            bw_params.rightMargin = -bw_params.width;
        }
        pageToolsShown = showTools;
        vg.requestLayout();
    }

    /**
     * With force false it returns at once, so only forced calls show the menu. The view's tag must
     * be a PageMap.AyaLocation. That location becomes SelectedAya and is highlighted across the
     * pager before the popup offers tafseer, visual review (start the mask at this aya) and
     * sharing.
     */
    static void showAyaMenu(final View view, final boolean force) {
        if (!force)
            return;
        final Context context = view.getContext();
        final PageMap.AyaLocation ayaLocation = (PageMap.AyaLocation) view.getTag();
        SelectedAya = new QData.AyaInfo(ayaLocation);
        View mainView = findParentWithId(view, R.id.quranViewPager);
        updateSelectedAya(mainView);

        android.widget.PopupMenu popup = new android.widget.PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.aya_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.bookmark:
                        break;
                    case R.id.tafseer: {
                        // TafseerActivity receives the location's sura and aya each reduced by
                        // one, the same shift used between location values and indexes elsewhere
                        // in this class.
                        Intent intent = new Intent(context, TafseerActivity.class)
                                .putExtra("aya", ayaLocation.aya - 1)
                                .putExtra("sura", ayaLocation.sura - 1);
                        context.startActivity(intent);
                    }
                    break;
                    case R.id.visual_review: {
                        // Starts mask mode at the chosen aya and redraws right away through the
                        // popup's context.
                        PageBrowserActivity.MaskStart = ayaLocation;
                        PageBrowserActivity.updateMask(context);
                        break;
                    }
                    case R.id.share: {
                        ArrayList<Integer> ayaList = new ArrayList();
                        // The text lookup uses the aya's absolute id, and the SparseArray result
                        // is read with that same id; the aya number shown in the shared text is
                        // aya + 1.
                        int absAyaId = QData.toAbsId(PageBrowserActivity.SelectedAya);
                        ayaList.add(absAyaId);
                        SparseArray<String> result = QData.getAyaText(context, ayaList);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        String shareText = context.getString(R.string.shared_aya_template,
                                result.get(absAyaId),
                                QData.getSuraName(context, PageBrowserActivity.SelectedAya.sura),
                                PageBrowserActivity.SelectedAya.aya + 1);

                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        context.startActivity(Intent.createChooser(shareIntent,
                                context.getString(R.string.share_aya_text)));
                        break;
                    }
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();

        // Tools are hidden whenever the menu is shown.
        showPageTools(context, false);
    }

    /**
     * Finds the attached page view whose index tag equals ActivePageIndex; returns null when that
     * page's fragment view is not attached, and callers retry or expect it to exist.
     */
    static View getActivePageView(ViewPager viewPager) {
        int count = viewPager.getChildCount();
        for (int i = 0; i < count; i++) {
            View pageView = viewPager.getChildAt(i);
            int pageIndex = (int) pageView.getTag();
            if (pageIndex == ActivePageIndex) {
                return pageView;
            }
        }
        return null;
    }

    static void togglePageTools(final Context context) {
        showPageTools(context, !pageToolsShown);
    }

    void showPageTools(boolean showTools) {
        showPageTools(this, showTools);
    }

    /**
     * In mask mode this button shows help. Otherwise the mask starts at the page's first aya, or
     * at aya 0 of pageSuraIndex's sura when the first aya belongs to a different sura.
     */
    public void onClickMaskButton(View view) {
        if (MaskStart != null) {
            showMaskHelp(this);
            return;
        }

        QData.AyaInfo ayaInfo = QData.getPageFirstAyaInfo(ActivePageIndex);
        if (ayaInfo == null)
            return;

        int pageSuraIndex = QData.pageSuraIndex(ActivePageIndex);
        boolean newSura = ayaInfo.sura != pageSuraIndex;
        ayaInfo = newSura ? new QData.AyaInfo(pageSuraIndex, 0) : ayaInfo;
        setMaskStart(this, ayaInfo);
        showPageTools(false);
    }

    /**
     * Steps sura by sura from the active page's sura, in the direction of step, until one starts
     * on a different page, then jumps there. Suras starting on the current page are therefore
     * skipped. It stops without moving once the index goes below 0 or above 113.
     */
    public void stepSura(int step) {
        int newSuraIndex = QData.pageSuraIndex(ActivePageIndex);
        do {
            newSuraIndex += step;
            if (newSuraIndex < 0 || newSuraIndex > 113)
                break;
            int newSuraPage = QData.findSuraAndAyaPage(newSuraIndex, 0);
            if (newSuraPage != ActivePageIndex) {
                gotoPage(newSuraPage);
                return;
            }
        } while (true);
    }

    public void gotoNextSura(View view) {
        stepSura(+1);
    }

    public void gotoPrevSura(View view) {
        stepSura(-1);
    }

    public void onClickToggleHifz(View view) {
        // Requires login; 2112 is the request code that onActivityResult handles.
        if (!App.checkLogin(this, 2112, R.string.hifz_list_login_message))
            return;

        Integer[] suraIndexes = QData.pageSuraList(ActivePageIndex);
        final Context context = view.getContext();
        // When the page holds several suras, the user picks one first; the chosen index comes from
        // the same array shown as names.
        if (suraIndexes.length > 1) {
            AppDialog dialog = new AppDialog(context);
            dialog.setTitle(R.string.select_sura_prompt);
            dialog.setItems(QData.suraNames(context, suraIndexes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    promptAddHifz(view.getContext(), suraIndexes[which], ActivePageIndex);
                }
            });
            dialog.setNegativeButton();
            dialog.show();
        } else {
            promptAddHifz(context, suraIndexes[0], ActivePageIndex);
        }
    }

    /**
     * If a range already exists for this sura and page and is active, it is offered for update.
     * Otherwise the user picks which pages to add: the sura's full page list, a list bounded by
     * this page as the second bound or as the first bound, or only the active page.
     */
    void promptAddHifz(final Context context, final int suraIndex, final int pageIndex) {
        final HifzData.HifzRange newRange = HifzData.findHifzRange(suraIndex, pageIndex);
        if (newRange.isActive()) {
            HifzData.promptHifzUpdate(context, newRange);
        } else {
            String[] items = new String[]{
                    getString(R.string.all_sura),
                    getString(R.string.from_sura_start),
                    getString(R.string.to_sura_end),
                    getString(R.string.current_page)
            };
            AppDialog dialog = new AppDialog(PageBrowserActivity.this);
            dialog.setTitle(getString(R.string.add_to_hifz) + ": " + QData.getSuraName(context, suraIndex));
            dialog.setNegativeButton();
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    int[] pages;
                    switch (which) {
                        // Unknown choices fall to default, which shares case 3: only the active
                        // page is added.
                        default:
                        case 3:
                            pages = new int[]{ActivePageIndex};
                            break;
                        case 0:
                            pages = QData.getSuraPageList(suraIndex);
                            break;
                        case 1:
                            pages = QData.getSuraPageListEx(suraIndex, -1, pageIndex);
                            break;
                        case 2:
                            pages = QData.getSuraPageListEx(suraIndex, pageIndex, -1);
                            break;
                    }
                    // Uses the sura index of the range found for this sura and page, not the
                    // suraIndex argument.
                    HifzData.addPages(context, newRange.suraIndex, pages);
                }
            });
            dialog.show();
        }
    }

    /**
     * Rebuilds every attached page's hifz range tag, one range per sura on the page, then reloads
     * the page map and redraws the hifz bands and aya buttons. The image background is reset to
     * transparent first.
     */
    static void refreshPagerViews(ViewPager viewPager) {
        int maxSubViewsCount = viewPager.getChildCount();
        for (int i = 0; i < maxSubViewsCount; i++) {
            View pageView = viewPager.getChildAt(i);
            View pageImage = pageView.findViewById(R.id.quranPageImage);
            pageImage.setBackgroundColor(Color.TRANSPARENT);

            int pageIndex = (int) pageView.getTag();
            Integer[] suraList = QData.pageSuraList(pageIndex);
            ArrayList<HifzData.HifzRange> list = new ArrayList<>(3);

            for (Integer suraIndex : suraList) {
                list.add(HifzData.findHifzRange(suraIndex, pageIndex));
            }
            pageView.setTag(R.id.hifz_range_tag, list);
            updatePageChildren(pageView);
        }
    }

    /**
     * Retry for updateHifzButtons; like delayedUpdateMask, it posts on the calling thread's
     * looper.
     */
    static void delayedUpdateHifzUI(final ViewPager viewPager, int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateHifzButtons(viewPager);
            }
        }, delayMillis);
    }

    /**
     * Retries every 300 ms until the active page view exists and carries its hifz tag. The heart
     * shows filled if any sura range on the page is active. Previous shows if the first range has
     * an earlier range or starts before this page; next shows if the last range has a later one.
     * INVISIBLE keeps the buttons' space in the layout.
     */
    static void updateHifzButtons(final ViewPager viewPager) {
        View activePageView = getActivePageView(viewPager);
        if (activePageView == null || activePageView.getTag(R.id.hifz_range_tag) == null) {
            delayedUpdateHifzUI(viewPager, 300);
            return;
        }

        View pageBrowser = findParentWithId(activePageView, R.id.pageBrowserLayout);
        ImageButton toggleBtn = pageBrowser.findViewById(R.id.toggleHifz);
        ImageButton toggleBtn2 = pageBrowser.findViewById(R.id.toggleHifz_2);
        ArrayList<HifzData.HifzRange> list = (ArrayList<HifzData.HifzRange>) activePageView.getTag(R.id.hifz_range_tag);

        boolean active = false;
        for (HifzData.HifzRange range : list) {
            if (active || range.isActive())
                active = true;
        }
        toggleBtn.setImageResource(active ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);

        View next = pageBrowser.findViewById(R.id.nextHifz);
        View prev = pageBrowser.findViewById(R.id.prevHifz);
        boolean showNext = false;
        boolean showPrev = false;

        if (list.size() > 0) {
            HifzData.HifzRange first = list.get(0);
            HifzData.HifzRange last = list.get(list.size() - 1);
            showPrev = first != null && (first.prevRangeStartPageIndex != -1 || first.startPageIndex < ActivePageIndex);
            showNext = last != null && last.nextRangeStartPageIndex != -1;
        }
        prev.setVisibility(showPrev ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2112 is the login request code passed to App.checkLogin by the hifz, bookmark and
        // full-reading actions; other results are ignored here.
        if (requestCode == 2112) {
            ((App) getApplication()).handleAuthActivityResult(data);
        }
    }

    /**
     * Toggles the active page's bookmark after a login check. The callback's value is the new
     * state, which sets the icon, bookmarkActive and a toast. view must be an ImageButton because
     * the icon is set through that cast.
     */
    public void onClickBookmark(View view) {
        if (!App.checkLogin(this, 2112, R.string.bookmark_list_login_message))
            return;

        BookmarkList.toggleBookmark(getApplicationContext(), ActivePageIndex, new App.IBooleanResult() {
            @Override
            public void onResult(Boolean ack) {
                bookmarkActive = ack;
                int imgRes;
                int toastResId;
                if (ack) {
                    imgRes = R.drawable.ic_bookmark;
                    toastResId = R.string.bookmark_added;
                } else {
                    imgRes = R.drawable.ic_bookmark_border;
                    toastResId = R.string.bookmark_removed;
                }
                ((ImageButton) view).setImageResource(imgRes);
                Toast.makeText(PageBrowserActivity.this.getApplicationContext(),
                        toastResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the active page view's hifz tag; the next range is taken from the last sura on the
     * page, the same one updateHifzButtons uses for showNext.
     */
    public void onClickNextHifz(View view) {
        final ViewPager viewPager = findViewById(R.id.quranViewPager);
        View activePageView = getActivePageView(viewPager);
        ArrayList<HifzData.HifzRange> list = (ArrayList<HifzData.HifzRange>) activePageView.getTag(R.id.hifz_range_tag);
        HifzData.HifzRange last = list.get(list.size() - 1);
        if (last.nextRangeStartPageIndex != -1)
            gotoPage(last.nextRangeStartPageIndex);
    }

    /**
     * Goes to the start of the previous range, or, when there is none, to the start of the first
     * sura's own range. This matches the showPrev rule in updateHifzButtons.
     */
    public void onClickPrevHifz(View view) {
        final ViewPager viewPager = findViewById(R.id.quranViewPager);
        View activePageView = getActivePageView(viewPager);
        ArrayList<HifzData.HifzRange> list = (ArrayList<HifzData.HifzRange>) activePageView.getTag(R.id.hifz_range_tag);
        HifzData.HifzRange first = list.get(0);
        int pageIndex = first.prevRangeStartPageIndex;
        if (pageIndex == -1)
            pageIndex = first.startPageIndex;
        gotoPage(pageIndex);
    }

    /**
     * Opens search. Picking a suggestion selects that aya and jumps to its page; submitting a full
     * search closes this activity and returns false.
     */
    public void onClickSuraTitle(final View view) {
        QuranSearchDialog.show(this, new QuranSearchDialog.ISearchDialogEventsListener() {
            @Override
            public boolean onSuggestionClickItem(QData.SearchResultInfo result, DialogInterface dialog) {
                // SelectedAya is set before gotoPage so that gotoPage's updateSelectedAya
                // highlights it on the new page.
                SelectedAya = new QData.AyaInfo(result.suraIndex(), result.ayaIndex());
                gotoPage(result.pageIndex());
                showPageTools(false);
                return true;
            }

            @Override
            public boolean onSearch(String query, DialogInterface dialog) {
                finish();
                return false;
            }
        });
    }

    /**
     * Loads the page map for the page tagged on the view and stores it under page_map_tag, then
     * redraws the hifz bands and aya buttons, which both read that tag. Called on size changes
     * from the fragment's layout listener and from refreshPagerViews.
     */
    static void updatePageChildren(final View pageView) {
        int pageIndex = (int) pageView.getTag();
        PageMap.getPageData(pageView.getContext(), pageIndex, new PageMap.IGetDataCallback() {
            @Override
            public void onSuccess(PageMap.PageMapData data) {
                pageView.setTag(R.id.page_map_tag, data);
                createHifzBackground(pageView);
                createAyatButtons(pageView);
            }
        });
    }

    static void createHifzBackground(View pageView) {
        PageMap.PageMapData map = (PageMap.PageMapData) pageView.getTag(R.id.page_map_tag);
        Context context = pageView.getContext();
        View pageImage = pageView.findViewById(R.id.quranPageImage);

        int pageHeight = pageImage.getMeasuredHeight();
        @SuppressWarnings("unchecked")
        ArrayList<HifzData.HifzRange> list = (ArrayList<HifzData.HifzRange>) pageView.getTag(R.id.hifz_range_tag);
        ViewGroup bgContainer = pageView.findViewById(R.id.hifzBgContainer);
        int containerWidth = bgContainer.getMeasuredWidth();
        bgContainer.removeAllViews();
        int lastSline = 0;
        int lastEline = 0;
        for (HifzData.HifzRange range : list) {
            for (Iterator<PageMap.AyaLocation> it = map.child_list.iterator(); it.hasNext(); ) {
                PageMap.AyaLocation ayaMark = it.next();
                // Aya marks use sura numbers one higher than range.suraIndex, hence the - 1; marks
                // are expected in page order, so the scan stops at the first mark of a later sura.
                if (ayaMark.sura - 1 > range.suraIndex)
                    break;
                lastEline = ayaMark.eline;
            }
            // Band heights come from whole lines: suraRangeLineCount * pageHeight / 15.
            int suraRangeLineCount = lastEline - lastSline + 1;
            lastSline = lastEline + 1;

            ImageView iv = new ImageView(context);
            iv.setImageResource(range.getAgeResourceId());
            bgContainer.addView(iv, containerWidth, suraRangeLineCount * pageHeight / 15);
        }
    }

    /**
     * Adds one tinted view per line the aya spans to the button's parent, tagged aya_unerline so
     * updateSelectedAya can remove them. The first line is cut at spos and the last line at epos,
     * both in thousandths of the parent's width. Example: width 1000, spos 300 on the first of
     * several lines gives width 700 at left 0; epos 400 on the last line gives left 600 and width
     * 400.
     */
    static void highlightAya(View ayaLocationView) {
        Context context = ayaLocationView.getContext();
        final PageMap.AyaLocation aya = (PageMap.AyaLocation) ayaLocationView.getTag();
        ViewGroup parent = (ViewGroup) getParentView(ayaLocationView);
        if (parent == null) return;

        int pageHeight = parent.getMeasuredHeight();
        int pageWidth = parent.getMeasuredWidth();
        final ArrayList<View> createdViews = new ArrayList();

        for (int indexLine = aya.sline; indexLine <= aya.eline; indexLine++) {
            View underline = new View(context);
            underline.setTag(R.id.aya_unerline, true);
            underline.setBackgroundResource(R.color.bg_aya_highlight);
            int lineHeight = pageHeight / 15;
            int width = indexLine == aya.sline ? pageWidth - pageWidth * aya.spos / 1000
                    : pageWidth;
            int leftMargin = indexLine == aya.eline ?
                    pageWidth - pageWidth * aya.epos / 1000 : 0;
            // A negative left margin, from epos above 1000, is clamped to the left edge.
            leftMargin = Math.max(0, leftMargin);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width - leftMargin, lineHeight);
            // Line tops use the same 15-band split as the mask and the aya buttons, so the
            // highlight lines up with them.
            params.topMargin = indexLine * pageHeight / 15;
            params.leftMargin = leftMargin;
            underline.setLayoutParams(params);
            parent.addView(underline);
            createdViews.add(underline);
        }

        // Outside mask mode, the highlight is scrolled into view after 100 ms, once the new views
        // are laid out; in mask mode updateMask handles scrolling instead. A height of zero or
        // less means layout has not run, and the scroll is skipped.
        if (MaskStart == null) {
            final ViewGroup scrollView = (ViewGroup) findParentWithId(parent, R.id.pageImageScroller);
            if (scrollView != null)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View firstView = createdViews.get(0);
                        View lastView = createdViews.get(createdViews.size() - 1);
                        int top = firstView.getTop();
                        int height = lastView.getTop() - top + lastView.getHeight();
                        if (height <= 0)
                            return;
                        scrollIntoView((ScrollView) scrollView, top, height);
                    }
                }, 100);
        }
    }

    /**
     * Removes every highlight line under root, then restyles each aya button against SelectedAya
     * and highlights the matches again. It returns the last matching button, or null. Buttons are
     * found by their is_selected_aya tag, which createAyatButtons sets on every button as a
     * Boolean, so all buttons are found whatever the tag's value.
     */
    static View updateSelectedAya(View root) {
        ArrayList<View> sel_list = new ArrayList<>(5);
        ArrayList<View> ul_list = new ArrayList<>(5);
        findViewsByTagId(root, R.id.is_selected_aya, sel_list);
        findViewsByTagId(root, R.id.aya_unerline, ul_list);
        View highlightedButton = null;

        // Removal is done from a collected list rather than during the tree walk.
        for (View ul : ul_list) {
            ViewGroup vg = (ViewGroup) ul.getParent();
            vg.removeView(ul);
        }

        for (int i = 0; i < sel_list.size(); i++) {
            View sel_aya = sel_list.get(i);
            PageMap.AyaLocation loc = (PageMap.AyaLocation) sel_aya.getTag();
            if (loc.matches(SelectedAya)) {
                highlightedButton = sel_aya;
                sel_aya.setBackgroundResource(R.drawable.aya_button_selected);
                highlightAya(sel_aya);
            } else
                sel_aya.setBackgroundResource(R.drawable.aya_button);
        }

        return highlightedButton;
    }

    /**
     * Depth-first collection of descendants whose tag under taggedId is not null; the starting
     * view itself is not checked, and a non-ViewGroup start yields nothing.
     */
    public static void findViewsByTagId(View v, int taggedId, ArrayList<View> result) {
        if (!ViewGroup.class.isInstance(v))
            return;

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            Object isSelected = child.getTag(taggedId);
            if (isSelected != null)
                result.add(child);
            findViewsByTagId(child, taggedId, result);
        }
    }

    /**
     * Recreates one aya button with transparent text for each aya mark on the page, placed at the
     * aya's end. Matches of SelectedAya start highlighted. The page map must already be stored
     * under page_map_tag by updatePageChildren.
     */
    @SuppressLint("ClickableViewAccessibility")
    static void createAyatButtons(final View pageView) {
        PageMap.PageMapData map = (PageMap.PageMapData) pageView.getTag(R.id.page_map_tag);
        Context context = pageView.getContext();
        View pageImage = pageView.findViewById(R.id.quranPageImage);
        int pageHeight = pageImage.getMeasuredHeight();
        int pageWidth = pageImage.getMeasuredWidth();

        ViewGroup vg = pageView.findViewById(R.id.ayaMarkers);
        vg.removeAllViews();

        for (PageMap.AyaLocation ayaLocation : map.child_list) {
            TextView ayaButton = new TextView(context);
            ayaButton.setTag(ayaLocation);
            ayaButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In mask mode the touch is not consumed, so it passes on to the parent views.
                    if (PageBrowserActivity.MaskStart != null)
                        return false;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        PageBrowserActivity.showAyaMenu(v, true);
                    }
                    // Consuming ACTION_DOWN is what makes the button receive the later ACTION_UP
                    // that opens the menu.
                    return true;
                }
            });
            ayaButton.setText(String.valueOf(ayaLocation.aya));
            ayaButton.setTextColor(Color.TRANSPARENT);
            ayaButton.setGravity(Gravity.CENTER);
            boolean isHighlighted = ayaLocation.matches(SelectedAya);
            ayaButton.setTag(R.id.is_selected_aya, isHighlighted);
            ayaButton.setBackgroundResource(isHighlighted ? R.drawable.aya_button_selected : R.drawable.aya_button);
            vg.addView(ayaButton);
            resizeAndLocateAyaButton(ayaButton, ayaLocation, pageHeight, pageWidth);
            if (isHighlighted) {
                highlightAya(ayaButton);
            }
        }
    }

    static void resizeAndLocateAyaButton(View ayaButton, PageMap.AyaLocation ayaLocation,
                                         int pageHeight, int pageWidth) {
        int lineHeight = pageHeight / 15;
        int margin = lineHeight / 12;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (pageWidth / 11.7), lineHeight - margin * 2);
        params.topMargin = ayaLocation.eline * pageHeight / 15 + margin;
        int leftMargin = pageWidth - pageWidth * ayaLocation.epos / 1000;
        // An epos above 1000 would give a negative margin, so it is clamped to 0.
        leftMargin = leftMargin < 0 ? 0 : leftMargin;
        params.leftMargin = margin + leftMargin;
        ayaButton.setPadding(margin, margin, margin, margin);
        ayaButton.setLayoutParams(params);
    }

    /**
     * Walks up through View parents and returns the first ancestor with the id. It returns null
     * when it reaches a parent that is not a View, and the starting view itself is not checked.
     */
    public static View findParentWithId(View v, int parentID) {
        while (v.getParent() instanceof View) {
            v = (View) v.getParent();
            if (v == null)
                return null;
            if (v.getId() == parentID)
                return v;
        }
        return null;
    }

    /**
     * Returns the nearest ancestor that is a View, skipping parents that are not, or null at the
     * top.
     */
    public static View getParentView(View v) {
        ViewParent vp = v.getParent();
        while (vp != null) {
            if (View.class.isInstance(vp))
                return (View) vp;
            vp = vp.getParent();
        }
        return null;
    }

    /**
     * One page of the pager. It inflates the page layout, tags the root with the 0-based index,
     * loads the image in the background, sets up touch handling and computes the hifz ranges. Its
     * "page_number" argument is 1-based.
     */
    public static class QuranPageFragment extends Fragment {
        /**
         * Rebuilds the aya buttons and hifz bands only when the root gets a non-zero size that
         * differs from its previous one, because both depend on measured sizes.
         */
        View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = right - left;
                if(w > 0) {
                    int h = bottom - top;
                    if (h > 0 && (w != oldRight - oldLeft || h != oldBottom - oldTop)) {
                        updatePageChildren(v);
                    }
                }
            }
        };

        public static QuranPageFragment newInstance(int pageNumber) {
            QuranPageFragment f = new QuranPageFragment();
            Bundle args = new Bundle();
            args.putInt("page_number", pageNumber);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_page_browser, container, false);
            View pageImageView = rootView.findViewById(R.id.quranPageImage);
            // The root's tag is the 0-based index that updateMask, getActivePageView and
            // refreshPagerViews read back.
            int pageIndex = getArguments().getInt("page_number") - 1;
            rootView.setTag(pageIndex);
            setupFragmentEventHandlers(container, rootView, pageImageView, pageIndex);

            new LoadAndSetImage(this, getPageImageName(pageIndex))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The hifz tag is set synchronously here. Layout runs only after this method returns,
            // so the layout listener's updatePageChildren already finds it.
            addHifzRanges(rootView, pageIndex);
            updateHeaderAndFooter(rootView, pageIndex);
            setPageBackground(rootView, pageIndex);
            return rootView;
        }


        private void addHifzRanges(View rootView, int pageIndex) {
            Integer[] suraList = QData.pageSuraList(pageIndex);
            ArrayList<HifzData.HifzRange> list = new ArrayList<>(3);

            for (Integer suraIndex : suraList) {
                list.add(HifzData.findHifzRange(suraIndex, pageIndex));
            }
            rootView.setTag(R.id.hifz_range_tag, list);
        }

        private void setPageBackground(View rootView, int pageIndex) {
            // Even indexes get the right-page border, e.g. index 0 (page 1) is a right page and
            // index 1 a left one.
            boolean isRightPage = (pageIndex % 2 == 0);
            rootView.findViewById(R.id.imageBorder).setBackgroundResource(
                    isRightPage ? R.drawable.right_page : R.drawable.left_page);
        }

        static String getPageImageName(int pageIndex) {
            // Zero-padded 1-based number with English digits whatever the device locale, e.g.
            // index 6 becomes 007.
            return String.format(Locale.ENGLISH, "%03d", pageIndex + 1);
        }

        void setupFragmentEventHandlers(final ViewGroup container, final View rootView,
                                        final View pageImageView, final int pageIndex) {
            final Context context = getContext();
            // Single tap: in mask mode it finds the tapped aya and moves the mask there; otherwise
            // it toggles the tools. Long press: it hides the tools, finds the tapped aya and
            // toggles its selection, opening the aya menu when the aya becomes selected.
            GestureDetector pageViewGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    View pageView = rootView.findViewById(R.id.quranPageImage);

                    // Mask mode also hides the tools, so the tap never shows them while masking.
                    if (PageBrowserActivity.MaskStart != null) {
                        new AyaLocator(pageView, (int) e.getX(), (int) e.getY(), ActivePageIndex) {
                            @Override
                            public void foundAya(int sura, int aya, boolean ensure) {
                                PageMap.getAyaLocation(QuranPageFragment.this.getContext(), sura, aya, new PageMap.IGetMapLocationCallback() {
                                    @Override
                                    public void onSuccess(PageMap.AyaLocation location) {
                                        MaskStart = location;
                                        updateMask(rootView);
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {

                                    }
                                });
                            }

                            @Override
                            public void notFound(int errorCode) {
                            }
                        };
                        showPageTools(getContext(), false);
                    } else {
                        togglePageTools(getContext());
                        showAyaMenu(pageView, false);
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    showPageTools(getContext(), false);
                    showAyaMenu(pageImageView, false);
                    new AyaLocator(pageImageView, (int) e.getX(), (int) e.getY(), ActivePageIndex) {
                        @Override
                        public void foundAya(int sura, int aya, boolean ensure) {
                            PageMap.getAyaLocation(QuranPageFragment.this.getContext(), sura, aya, new PageMap.IGetMapLocationCallback() {
                                @Override
                                public void onSuccess(PageMap.AyaLocation loc) {
                                    QData.AyaInfo ayaInfo = new QData.AyaInfo(loc);
                                    // Long-pressing the already selected aya clears the selection.
                                    SelectedAya = ayaInfo.equals(SelectedAya) ? null : ayaInfo;
                                    // The container is the pager, so every attached page is
                                    // restyled; the returned button is the one matching the new
                                    // selection and anchors the menu.
                                    View sel_button = updateSelectedAya(container);
                                    if (SelectedAya != null)
                                        showAyaMenu(sel_button, true);
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                }
                            });
                        }
                    };
                }
            });

            pageImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result decides whether this touch sequence is consumed.
                    return pageViewGestureDetector.onTouchEvent(event);
                }
            });
            TextView maskButton = rootView.findViewById(R.id.pageMaskButton);
            // While pressed, shrinks the aya mask by a sixth of the page width, or to zero, to
            // reveal more of the line, and restores the saved width on release or cancel. Example:
            // page width 1200, mask width 700: 500 while pressed, 700 after release.
            maskButton.setOnTouchListener(new View.OnTouchListener() {
                int ayaMaskWidth;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            View pageView = rootView.findViewById(R.id.quranPageImage);
                            View ayaMaskView = rootView.findViewById(R.id.ayaMask);
                            if (pageView != null && ayaMaskView != null) {
                                int pageWidth = pageView.getMeasuredWidth();
                                ViewGroup.LayoutParams params = ayaMaskView.getLayoutParams();
                                int spos = pageWidth / 6;
                                // Saved per listener instance so the release restores the width
                                // from before the press.
                                ayaMaskWidth = params.width;
                                params.width = params.width > spos ? params.width - spos : 0;
                                ayaMaskView.requestLayout();
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            View ayaMaskView = rootView.findViewById(R.id.ayaMask);
                            if (ayaMaskView != null) {
                                ayaMaskView.getLayoutParams().width = ayaMaskWidth;
                                ayaMaskView.requestLayout();
                            }
                            return true;
                    }
                    return false;
                }
            });

            rootView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadAndSetImage(QuranPageFragment.this, getPageImageName(pageIndex))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            // The touch listener only records where the press started and returns false so the
            // long click still fires. The long click converts that point to image coordinates by
            // adding the mask's top, then moves the mask to one aya after the aya found there.
            final View lineMaskView = rootView.findViewById(R.id.lineMask);
            // An array lets the two anonymous listeners share and update the last press position.
            final float[] xy = new float[2];
            lineMaskView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        xy[0] = event.getX();
                        xy[1] = event.getY();
                    }
                    return false;
                }
            });
            lineMaskView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float onContainerX = xy[0];
                    float onContainerY = xy[1] + v.getTop();

                    new AyaLocator(pageImageView, (int) onContainerX, (int) onContainerY, ActivePageIndex) {
                        @Override
                        public void foundAya(int sura, int aya, boolean ensure) {
                            PageMap.getAyaLocation(QuranPageFragment.this.getContext(), sura, aya,
                                    new PageMap.IGetMapLocationCallback() {
                                        @Override
                                        public void onSuccess(PageMap.AyaLocation loc) {
                                            QData.AyaInfo selectedAya = new QData.AyaInfo(loc);
                                            selectedAya.forwardAya();
                                            setMaskStart(context, selectedAya);
                                        }

                                        @Override
                                        public void onFailure(int errorCode) {
                                        }
                                    });
                        }
                    };
                    return true;
                }
            });
            // Added last; it fires on the first real layout, when the image has its measured size.
            rootView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        void updateHeaderAndFooter(View rootView, int pageIndex) {
        }
    }

    /**
     * Highlights the button while the menu is open and resets it on dismissal. Before showing,
     * only one of the add or remove bookmark items is kept, chosen by bookmarkActive. During a
     * session set_last_read is made visible; otherwise goto_reading_stop or start_full_reading is
     * made visible depending on the stored reading stop.
     */
    public void onClickPageMenuButton(View view) {
        view.setBackgroundResource(R.drawable.circle_higlight);

        android.widget.PopupMenu popup = new android.widget.PopupMenu(this, view);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.page_menu, menu);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @SuppressWarnings("All")
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                switch (id) {
                    case R.id.add_bookmark:
                    case R.id.remove_bookmark:
                        onClickBookmark(findViewById(R.id.bookmarkButton));
                        break;
                    case R.id.goto_reading_stop:
                        // During a session this returns to its start page. Otherwise it fetches
                        // the stored stop, starts a session there and jumps to it.
                        if (ReadingStartPage != -1)
                            gotoPage(ReadingStartPage);
                        else {
                            BookmarkList.getLastReadPageInfo(new App.IAsyncResult<BookmarkList.ReadingStopInfo>() {
                                @Override
                                public void onSuccess(BookmarkList.ReadingStopInfo result) {
                                    startReading(result.pageIndex);
                                    gotoPage(result.pageIndex);
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                }
                            });
                        }
                        break;
                    case R.id.start_full_reading:
                        // Full reading needs login, with the same 2112 request code that
                        // onActivityResult handles.
                        if (!App.checkLogin(PageBrowserActivity.this, 2112, R.string.full_read_login_message))
                            break;
                        BookmarkList.startNewFullReading();
                        startReading(0);
                        gotoPage(0);
                        break;
                    case R.id.set_last_read:
                        // When the pace rule holds, the stop is saved directly; otherwise the user
                        // confirms first.
                        if (!qualifyForForwardReading()) {
                            confirmSetReadingStop();
                        } else setReadingStop();
                        break;
                    case R.id.share_app:
                        App.promptShareApp(PageBrowserActivity.this);
                        break;
                    case R.id.update_hifz:
                        onClickToggleHifz(view);
                        break;
                    case R.id.search:
                        onClickSuraTitle(view);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        if (bookmarkActive)
            menu.removeItem(R.id.add_bookmark);
        else
            menu.removeItem(R.id.remove_bookmark);
        if (ReadingStartPage != -1)
            menu.findItem(R.id.set_last_read).setVisible(true);
        else {
            // A result with stopDate 0 shows start_full_reading, otherwise goto_reading_stop; when
            // the call itself returns false, start_full_reading is shown.
            boolean ack = BookmarkList.getLastReadPageInfo(new App.IAsyncResult<BookmarkList.ReadingStopInfo>() {
                @Override
                public void onSuccess(BookmarkList.ReadingStopInfo result) {
                    if (result.stopDate == 0)
                        menu.findItem(R.id.start_full_reading).setVisible(true);
                    else
                        menu.findItem(R.id.goto_reading_stop).setVisible(true);
                }

                @Override
                public void onFailure(int errorCode) {
                }
            });
            if (!ack) {
                menu.findItem(R.id.start_full_reading).setVisible(true);
            }
        }
        popup.show();
        // Set after show(); dismissal returns the menu button to its transparent background.
        popup.setOnDismissListener(new android.widget.PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(android.widget.PopupMenu popupMenu) {
                view.setBackgroundResource(R.color.bg_transparent);
            }
        });
    }

    public void onClickPageTitle(View view) {
        onClickPageMenuButton(findViewById(R.id.pageMenuButton));
    }

    /**
     * Before the session start the badge jumps back to it; otherwise it asks to save the reading
     * stop.
     */
    public void onClickReadingPadge(View view) {
        if (ActivePageIndex < ReadingStartPage)
            gotoPage(ReadingStartPage);
        else
            confirmSetReadingStop();
    }

    /**
     * Begins a session at pageIndex and resets the timer. The badge count uses ActivePageIndex at
     * call time, and onPageSelected recomputes it after any following page change.
     */
    void startReading(int pageIndex) {
        ReadingStartPage = pageIndex;
        ReadingStartTime = System.currentTimeMillis();
        TextView readingMark = findViewById(R.id.reading_badge);
        int readPagesCount = ActivePageIndex - ReadingStartPage + 1;
        readingMark.setText(String.valueOf(readPagesCount));
        readingMark.setVisibility(View.VISIBLE);
    }

    /**
     * True only during a session of 1 to 40 pages read in which more than 20 seconds per page have
     * passed. Example: 5 pages need over 100 seconds; 41 or more pages never qualify.
     */
    boolean qualifyForForwardReading() {
        if (ReadingStartPage == -1)
            return false;
        int readingPagesCount = ActivePageIndex - ReadingStartPage + 1;
        if (readingPagesCount < 1 || readingPagesCount > 40)
            return false;
        int elapsedTime = (int) ((System.currentTimeMillis() - ReadingStartTime) / 1000);
        return elapsedTime > readingPagesCount * 20;
    }

    void confirmSetReadingStop() {
        // 603 is used as the last index while the data is not loaded.
        int maxPageIndex = QData.mData != null ? QData.mData.pages_count - 1 : 603;
        int messageResource;
        int titleResource;
        String message;
        // Chooses the wording: finishing on the last page, moving the stop forward, or moving it
        // back. The forward message shows ActivePageIndex + 2, the 1-based number of the next
        // page; the backward message shows the current page's 1-based number. Without a session,
        // ReadingStartPage is -1, so any page other than the last takes the forward branch.
        if (ActivePageIndex == maxPageIndex) {
            messageResource = R.string.full_read_finish_confirmation;
            titleResource = R.string.full_read_finish_confirmation_title;
            message = getString(messageResource);
        } else if (ActivePageIndex >= ReadingStartPage) {
            messageResource = R.string.advance_reading_stop_confirmation;
            titleResource = R.string.advance_reading_stop_confirmation_title;
            message = getString(messageResource, ActivePageIndex + 2);
        } else {
            messageResource = R.string.backward_reading_stop_confirmation;
            titleResource = R.string.backward_reading_stop_confirmation_title;
            message = getString(messageResource, ActivePageIndex + 1);
        }

        AppDialog dialog = new AppDialog(this);
        dialog.setIcon(android.R.drawable.stat_sys_warning);
        dialog.setTitle(titleResource);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setReadingStop();
            }
        });
        dialog.setNegativeButton(R.string.no);
        dialog.show();
    }

    /**
     * At or past the last page it completes the full reading, ends the session and returns to page
     * 0 with a congratulation built from the result. Otherwise it stores the next page as the stop
     * and, if that succeeds, starts a new session there.
     */
    void setReadingStop() {
        int maxPageIndex = QData.mData != null ? QData.mData.pages_count - 1 : 603;
        if (ActivePageIndex >= maxPageIndex) {
            BookmarkList.completeFullReading(new App.IAsyncResult<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    ReadingStartPage = -1;
                    gotoPage(0);
                    String message = getString(R.string.full_read_congratulation, result);
                    AppDialog dialog = new AppDialog(PageBrowserActivity.this);
                    dialog.setTitle(R.string.congratulations);
                    dialog.setMessage(message);
                    dialog.setNegativeButton(R.string.close);
                    dialog.show();
                }

                @Override
                public void onFailure(int errorCode) {
                }
            });
        } else {
            BookmarkList.updateLastReadPage(ActivePageIndex + 1, new App.IBooleanResult() {
                @Override
                public void onResult(Boolean ack) {
                    if (ack) {
                        startReading(ActivePageIndex + 1);
                        // Example: on index 9 the stop is stored as 10, and the toast shows 11,
                        // the 1-based number of index 10.
                        Toast.makeText(PageBrowserActivity.this, getString(R.string.update_reading_stop, ActivePageIndex + 2), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Runs only when qualifyForForwardReading holds; it asks before leaving whether to save
     * progress. It returns true when the dialog takes over closing, and false to let the caller
     * close normally. Yes saves the next page and finishes, or on index 603 or beyond completes
     * the full reading and finishes when the congratulation closes; no finishes at once.
     */
    boolean promptReadingModeExit() {
        final boolean force = qualifyForForwardReading();

        if (!force)
            return false;

        final boolean finishingFullRead = (ActivePageIndex >= 603);
        String message = finishingFullRead ? getString(R.string.full_read_finish_confirmation) :
                getString(R.string.prompt_save_reading_stop, ActivePageIndex - ReadingStartPage + 1,
                        ActivePageIndex + 2);
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(finishingFullRead ? R.string.full_read_finish_confirmation_title
                : R.string.prompt_save_reading_stop_title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishingFullRead) {
                    BookmarkList.completeFullReading(new App.IAsyncResult<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                            AppDialog dialog = new AppDialog(PageBrowserActivity.this);
                            dialog.setTitle(R.string.congratulations);
                            String message = getString(R.string.full_read_congratulation, result);
                            dialog.setMessage(message);
                            dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            dialog.show();
                        }

                        @Override
                        public void onFailure(int errorCode) {
                        }
                    });
                } else {
                    BookmarkList.updateLastReadPage(ActivePageIndex + 1);
                    finish();
                }

            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Explains the mask controls; used by the mask button while masking and by the help button.
     */
    private static void showMaskHelp(Context context) {
        AppDialog dialog = new AppDialog(context);
        dialog.setTitle(R.string.help);
        dialog.setMessage(R.string.page_mask_guide);
        dialog.setNegativeButton(R.string.ok);
        dialog.show();
    }

    public void onClickMaskHelp(View view) {
        showMaskHelp(view.getContext());
    }
}
