/*
 * Searches the Quran text for the query passed in the launching intent and lists the matching
 * ayas. doSearch runs QData.searchFor on a pool thread and appends the results to mSearchResults,
 * the list wrapped by the ArrayAdapter built in onCreate. It then refreshes the list and the found
 * count. Each row highlights the query, shows the sura location and one-based page, and has a
 * share button; tapping a row opens the page browser at that page with the aya selected. onStart
 * and onStop begin and end a Firebase user action for this screen.
 */
package com.dravevel.quran;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.dravevel.quran.data.QData;
import com.dravevel.quran.ui.QuranSearchDialog;

import java.util.ArrayList;

public class SearchResultsActivity extends AppCompatActivity {

    /**
     * Backing list of mResultsAdapter. doSearch clears it and refills it on the UI thread.
     */
    ArrayList<QData.SearchResultInfo> mSearchResults = new ArrayList<>();
    ArrayAdapter<QData.SearchResultInfo> mResultsAdapter;
    /**
     * Kept so that every row bound later highlights the same query.
     */
    String mSearchQuery;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_results_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocale(this);
        setContentView(R.layout.activity_search_results);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        TextView searchButton = findViewById(R.id.title_text);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuranSearchDialog.show(SearchResultsActivity.this);
            }
        });
        mSearchQuery = getIntent().getStringExtra("query");
        // A missing or empty query leaves the list empty and the title untouched.
        if (mSearchQuery != null && mSearchQuery.length() > 0) {
            // doSearch starts before the adapter below exists. Its result handler runs later on
            // this same UI thread, after onCreate returns, so mResultsAdapter is set by then.
            doSearch(mSearchQuery);
        }

        ListView resultsListView = findViewById(R.id.search_results);
        mResultsAdapter = new ArrayAdapter<QData.SearchResultInfo>(this,
                R.layout.search_result_item, R.id.aya_text, mSearchResults) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                TextView ayaText_v = itemView.findViewById(R.id.aya_text);
                TextView suraLocation_v = itemView.findViewById(R.id.sura_location);
                TextView pageNumber_v = itemView.findViewById(R.id.page_number);
                final QData.SearchResultInfo searchResultInfo = getItem(position);
                // The highlight is applied to the result on every bind, using the query of the
                // current search.
                searchResultInfo.highlightTitle(mSearchQuery);
                ayaText_v.setText(searchResultInfo.getHightlightedTitle());
                suraLocation_v.setText(searchResultInfo.getDescription());
                // Page and aya indices are zero-based, so one is added for display; pageIndex 0
                // shows as page 1.
                pageNumber_v.setText(getString(R.string.page_number, searchResultInfo.pageIndex() + 1));
                // The tag carries the result to the item click handler below, which reads it from
                // the row view rather than from the adapter position.
                itemView.setTag(searchResultInfo);
                ImageView shareButton = itemView.findViewById(R.id.share_button);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // Shares the aya text with its sura name and one-based aya number as plain
                        // text through the system chooser.
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                getString(R.string.shared_aya_template,
                                searchResultInfo.toString(),
                                QData.getSuraName(getContext(), searchResultInfo.suraIndex()),
                                searchResultInfo.ayaIndex() + 1));
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_aya_text)));
                    }
                });
                return itemView;
            }
        };
        resultsListView.setAdapter(mResultsAdapter);
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QData.SearchResultInfo searchResultInfo = (QData.SearchResultInfo) view.getTag();
                PageBrowserActivity.createActivity(SearchResultsActivity.this, new PageBrowserActivity.Params() {
                    {
                        pageIndex = searchResultInfo.pageIndex();
                        selectedAya = new QData.AyaInfo(searchResultInfo.suraIndex(), searchResultInfo.ayaIndex());
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Action is started here and ended in onStop, so it spans the time the screen is
        // visible.
        FirebaseUserActions.getInstance().start(getAction());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseUserActions.getInstance().end(getAction());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public Action getAction() {
        // Builds a new view Action on each call, with the same title and address for both start
        // and end.
        return Actions.newView("Quran Hafiz Search Results", "http://app.example");
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }


    void doSearch(final String query) {
        ((TextView) findViewById(R.id.title_text)).setText(getString(R.string.search_prompt, query));
        ((TextView) findViewById(R.id.found_title)).setText(getString(R.string.searching));
        // Old results are dropped before the new search, so the count shown later covers only this
        // query.
        mSearchResults.clear();
        // The results are gathered off the UI thread and added to the adapter's list on it.
        new AsyncTask<Void, Void, ArrayList<QData.SearchResultInfo>>() {
            @Override
            protected ArrayList<QData.SearchResultInfo> doInBackground(Void... params) {
                // The query is lowercased before searching. The thread pool executor keeps this
                // lookup from queuing behind other AsyncTasks on the default serial executor.
                return QData.searchFor(SearchResultsActivity.this, query.toLowerCase());
            }

            @Override
            protected void onPostExecute(final ArrayList<QData.SearchResultInfo> results) {
                // onPostExecute already runs on the UI thread, so this Runnable runs there right
                // away.
                SearchResultsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The found count is read from the adapter, which now wraps the new
                        // results.
                        mSearchResults.addAll(results);
                        mResultsAdapter.notifyDataSetChanged();
                        ((TextView) findViewById(R.id.found_title)).setText(
                                getString(R.string.found_prompt, String.valueOf(mResultsAdapter.getCount())));
                    }
                });
                super.onPostExecute(results);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up acts like the back key and the search item reopens the search dialog; every item is
        // still passed to super afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        if (id == R.id.action_search) {
            QuranSearchDialog.show(SearchResultsActivity.this);
        }

        return super.onOptionsItemSelected(item);
    }
}
