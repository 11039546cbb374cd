/*
 * Shows the bookmarked pages held in the shared BookmarkList.mPages list and opens the page
 * browser at a bookmark when it is tapped. onCreate builds a SimpleAdapter over that list, waits
 * for QData to load, then has BookmarkList fill the list and refreshes the adapter. onViewCreated
 * attaches the adapter to the list view. HomeActivity passes auth and bookmark changes to
 * onUpdateViewModel, which redraws the list and switches the empty view between a sign-in prompt
 * and a no-data message.
 */
package com.dravevel.quran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.QData;

import java.util.HashMap;

/** Bookmarks list.
 * A fragment that shows a list of bookmarks
 */
public class BookmarksFragment extends Fragment implements HomeActivity.IUpdateViewModel {

    private SimpleAdapter mAdapter;
    private AbsListView mListView;

    public BookmarksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys pair with the view ids below by position; "page_index" ends up as the menu button's
        // tag, and the other three are bound as text by SimpleAdapter.
        String[] from = { "page_index", "page_num", "sura_name", "aya_text" };
        mAdapter = new SimpleAdapter(getActivity(),
                BookmarkList.mPages,
                R.layout.bookmark_list_item,
                from,
                new int[] { R.id.itemMenuButton, R.id.indexPageNum, R.id.suraName, R.id.ayaText });

        // Returning true only for the menu button stores the row value as its tag for the item
        // menu; false lets SimpleAdapter apply its default text binding.
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                switch(view.getId()) {
                    case R.id.itemMenuButton:
                        view.setTag(data);
                        return true;
                }
                return false;
            }
        });

        // We need QData to be loaded first and we can't call BookmarkList before
        QData.getData(getActivity(), new QData.IGetDataCallback<QData.Data>() {
            @Override
            public void onSuccess(QData.Data result) {

                // load the bookmarked pages
                BookmarkList.getPages(BookmarksFragment.this.getActivity(), false, new App.IBooleanResult() {
                    @Override
                    public void onResult(Boolean succeeded) {
                        // update the view wherever it is
                        BookmarksFragment.this.mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // set empty view for the list
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The click position indexes straight into mPages, which is the list the adapter
                // shows. The "id" value minus one is the page index, so "12" opens index 11.
                HashMap<String, String> bookmark = BookmarkList.mPages.get(position);
                String id_text = bookmark.get("id");
                final int page_index = Integer.parseInt(id_text) - 1;
                // Double-brace initialization makes an anonymous Params subclass whose initializer
                // sets pageIndex.
                PageBrowserActivity.createActivity(BookmarksFragment.this.getActivity(), new PageBrowserActivity.Params() {{ pageIndex = page_index; }});
            }
        });
        setupEmptyView();
    }

    /**
     * getView is null before onCreateView and after the view is destroyed, so nothing is touched
     * then. Any current user, anonymous ones included, gets the no-data message rather than the
     * login prompt.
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
    public void onUpdateViewModel(HomeActivity.UpdateType type) {
        // UPDATE_AUTH falls through to UPDATE_BOOKMARKS. The null checks cover updates that arrive
        // before onCreate or onViewCreated have set the fields.
        switch(type) {
            case UPDATE_AUTH:
            case UPDATE_BOOKMARKS:
                setupEmptyView();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                if (mListView != null)
                    mListView.invalidateViews();
        }
    }
}
