/*
 * Lists every sura from QData's sura page map. Each row draws its memorisation ranges as coloured
 * bars and a bookmark icon for the sura's start page. onCreateView inflates the list and asks
 * QData for its data, and only in that callback is the SimpleAdapter built with a ViewBinder for
 * the special columns. Until then the list shows its empty view. Tapping a row opens the page
 * browser at the sura's first page, and onUpdateViewModel rebinds the visible rows when the host
 * reports changes.
 */
package com.dravevel.quran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.HifzData;
import com.dravevel.quran.data.QData;

import java.util.ArrayList;

/**
 * A fragment representing the list of suras.
 */
public class SuraIndexFragment extends Fragment implements HomeActivity.IUpdateViewModel {

    /**
     * Null until QData's data arrives and again after onDestroy; onUpdateViewModel does nothing
     * while it is null.
     */
    private SimpleAdapter mAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SuraIndexFragment() {
    }

    AbsListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sura_index, container, false);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);

        QData.getData(getActivity(), new QData.IGetDataCallback<QData.Data>() {

            @Override
            public void onSuccess(QData.Data data) {
                // Each key feeds the view id at the same position in the array below. "index"
                // feeds the memorisation container, the menu button and the sura number, and
                // "start_page" feeds the page number and the mask button.
                String []suraPageFields = new String[] {
                        "index","index","start_page","sura_name",
                        "index","start_page","sura_info",
                        "start_page_index","aya_text"
                };
                mAdapter = new SimpleAdapter(getActivity(), QData.getSuraPageMap(getActivity()),
                        R.layout.index_list_item,
                        suraPageFields,
                        new int[] {
                                R.id.hifzRangesContainer, R.id.itemMenuButton, R.id.indexPageNum, R.id.headerSuraName,
                                R.id.indexSuraNum, R.id.pageMaskButton, R.id.sura_info, R.id.bookmarkButton, R.id.ayaText
                        });
                mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        // Returning true means the binder handled the view. Returning false lets
                        // SimpleAdapter bind it as usual, which is how the text views such as the
                        // page number get filled.
                        switch (view.getId()) {
                            case R.id.bookmarkButton:
                                // The icon shows whether the sura's start page carries a bookmark
                                // at the time the row is bound.
                                int pageIndex = Integer.valueOf(data.toString());
                                ((ImageView) view).setImageResource(BookmarkList.hasPageMarkSync(pageIndex)? R.drawable.ic_bookmark: R.drawable.ic_bookmark_border);
                                break;
                            case R.id.hifzRangesContainer:
                                int hifzBoxWidth = mListView.getMeasuredWidth();
                                // The map's sura index is one-based, so one is taken off before
                                // calling findSuraRanges; sura "2" looks up index 1.
                                ArrayList<HifzData.HifzRange> suraMemRanges = HifzData.findSuraRanges(Integer.valueOf(data.toString()) - 1);
                                ((ViewGroup) view).removeAllViews();
                                for (HifzData.HifzRange memRange : suraMemRanges) {
                                    HifzData.HifzRangeSuraInfo suraInfo = memRange.getSuraInfo();
                                    View hifzRemainingView = new View(view.getContext());
                                    int viewWidth = suraInfo.pagesPercent*hifzBoxWidth/100;
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                                    // Bars are placed from the right edge. With a width of 1000
                                    // px, pagesPercent 20 and startPrecent 10, the bar is 200 px
                                    // wide with a left margin of 1000-200-100 = 700. Before the
                                    // list is measured the width is 0, so every bar is 0 px wide.
                                    lp.leftMargin = hifzBoxWidth - viewWidth - suraInfo.startPrecent*hifzBoxWidth/100;
                                    hifzRemainingView.setBackgroundResource(memRange.getAgeResourceId());
                                    hifzRemainingView.setLayoutParams(lp);
                                    ((ViewGroup) view).addView(hifzRemainingView);
                                }
                                return true;
                            case R.id.itemMenuButton:
                                // The menu button gets no text, only the sura index as its tag
                                // below.
                                break;
                            default:
                                return false;
                        }
                        view.setTag(data);
                        return true;
                    }
                });
                mListView.setAdapter(mAdapter);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                // The clicked position picks the sura, and one is subtracted from its sp value to
                // get the page index passed to the browser.
                final int pgIndex = QData.getSuraInfo(index).sp - 1;
                PageBrowserActivity.createActivity(getActivity(), new PageBrowserActivity.Params() {{
                    pageIndex = pgIndex;
                }});
            }
        });
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the adapter stops later updates from reaching this fragment's list after it is
        // destroyed.
        mAdapter = null;
    }

    @Override
    public void onUpdateViewModel(HomeActivity.UpdateType updateType) {
        if (mAdapter != null) {
            // invalidateViews makes the visible rows bind again, which refreshes bookmark icons
            // and memorisation bars that read their state at bind time.
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    }

}
