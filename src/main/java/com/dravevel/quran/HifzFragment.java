/*
 * Lists the user's hifz ranges from the shared HifzData.mListViewDataItems list. A custom view
 * binder draws each row's progress image, last-review age and range text. Tapping a row opens the
 * page browser at the range's start page with its sura masked. onCreate builds the adapter and
 * starts HifzData.reloadData, and pull-to-refresh calls reloadData again. HomeActivity passes auth
 * and hifz changes to onUpdateViewModel, which refreshes the rows, updates the empty view and
 * stops the refresh spinner.
 */
package com.dravevel.quran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravevel.quran.data.HifzData;

import java.util.HashMap;

/**
 * this fragment shows the list of the user's hifz ranges
 */
public class HifzFragment extends Fragment implements HomeActivity.IUpdateViewModel {
    private static final String TAG = HifzFragment.class.getName();

    private SimpleAdapter mAdapter;
    private AbsListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public HifzFragment() {
        // Required empty public constructor
        Log.d(TAG, "HifzFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Keys and ids pair by position, six each; "sura_and_page" is used twice, once as the menu
        // button tag and once for the range text.
        mAdapter = new SimpleAdapter(getActivity(),
                HifzData.mListViewDataItems,
                R.layout.hifz_list_item,
                new String[] { "hifz_location", "sura_name", "last_review_ex", "sura_and_page", "sura_and_page", "aya_text" },
                new int[] { R.id.hifzLocation, R.id.suraName, R.id.lastReview, R.id.hifzItemMenuButton, R.id.rangeInfo, R.id.ayaText });
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                switch(view.getId()) {
                    // The value is "right,width,age", with the first two being percentages of the
                    // list's measured width. For example, width 1000 and "25,10,3" give a right
                    // margin of 250, an image width of 100 and the image for age 3.
                    case R.id.hifzLocation: {
                        // adjust position of the image
                        int listWidth = mListView.getMeasuredWidth();
                        String parts[] = data.toString().split(",");
                        int right_margin = Integer.valueOf(parts[0]);
                        int img_width = Integer.valueOf(parts[1]);
                        int age = Integer.valueOf(parts[2]);

                        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = Math.round(listWidth * right_margin / 100);
                        view.getLayoutParams().width = Math.round(listWidth * img_width / 100);
                        view.requestLayout();
                        // set hifz state image
                        ((ImageView) view).setImageResource(HifzData.HifzAgeResource(age));
                        break;
                    }
                    // Stores the row's comma pair as the tag, for use by the item menu.
                    case R.id.hifzItemMenuButton:
                        view.setTag(data);
                        break;
                    case R.id.lastReview:
                        // "new" means the range was never reviewed. Otherwise the value is a day
                        // count: 0 shows "today" and 4 shows the days_count string with 4.
                        if (data.toString().matches("new"))
                            ((TextView) view).setText(R.string.not_yet);
                        else {
                            int last_review_days = Integer.valueOf(data.toString());
                            if (last_review_days == 0)
                                ((TextView) view).setText(R.string.today);
                            else
                                ((TextView) view).setText(getString(R.string.days_count, last_review_days));
                        }
                        break;
                    // Parses the same comma-separated pair of integers and shows the matching
                    // HifzRange's text.
                    case R.id.rangeInfo: {
                        String parts[] = data.toString().split(",");
                        HifzData.HifzRange hifzRange = HifzData.findHifzRange(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
                        ((TextView) view).setText(hifzRange.toString(view.getContext(), false));
                        break;
                    }
                    // Returning false leaves suraName and ayaText to SimpleAdapter's default text
                    // binding.
                    default:
                        return false;
                }
                return true;
            }
        });

        // Passes 0 as the message argument, whereas the pull-to-refresh handler passes a string
        // resource id.
        HifzData.reloadData(getContext(), 0);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView()");

        View v = inflater.inflate(R.layout.fragment_myhifz, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "OnViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // set empty view for the list
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // set event when clicked a hifz range
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Both fields are parsed and reduced by one, so start_page "50" with sura_num "3"
                // opens page index 49 with maskSuraIndex 2.
                HashMap<String, String> map = HifzData.mListViewDataItems.get(position);
                final int page_index = Integer.parseInt(map.get("start_page")) - 1;
                final int sura_index = Integer.parseInt(map.get("sura_num")) - 1;
                PageBrowserActivity.createActivity(HifzFragment.this.getActivity(), new PageBrowserActivity.Params() {{ pageIndex = page_index; maskSuraIndex = sura_index; }});
            }
        });

        // Now hookup the swipe down to refresh
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        // The spinner is turned off only in onUpdateViewModel, so it keeps spinning until an
        // UPDATE_AUTH or UPDATE_HIFZ update arrives.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        HifzData.reloadData(mListView.getContext(), R.string.hifz_updated_message);
                    }
                }
        );

        setupEmptyView();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    /**
     * getView is null outside the view's lifetime, so nothing is touched then. Any current user,
     * anonymous ones included, gets the no-data message instead of the login prompt.
     */
    void setupEmptyView() {
        View root = getView();
        if (root != null) {
            if (App.firebaseAuth.getCurrentUser() == null) {
                root.findViewById(R.id.no_login).setVisibility(View.VISIBLE);
                root.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                root.findViewById(R.id.no_data).setVisibility(View.GONE);
            } else {
                root.findViewById(R.id.no_login).setVisibility(View.GONE);
                root.findViewById(R.id.login_button).setVisibility(View.GONE);
                root.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onUpdateViewModel(HomeActivity.UpdateType updateType) {
        // UPDATE_AUTH falls through to UPDATE_HIFZ. Each field is null-checked because updates can
        // arrive before onCreate or onViewCreated have set them.
        switch(updateType) {
            case UPDATE_AUTH:
            case UPDATE_HIFZ:
                Log.d(TAG, "onUpdateViewModel(UPDATE_HIFZ)");
                setupEmptyView();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                if (mListView!= null)
                    mListView.invalidateViews();
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
                else
                    Log.d(TAG, "mSwipeRefreshLayout==null");
                break;
        }
    }
}
