/*
 * Shows a search bar dialog anchored to the top of the screen, whose field suggests matches from
 * QData.searchFor while the user types. All input handling is wired in onShow, after the content
 * views exist. Picking a suggestion opens that aya's page. The keyboard search action opens the
 * full results screen when suggestions exist, and otherwise reads the text as a 1-based page
 * number. The search button makes the same choice by whether the text parses as an integer. Before
 * each default action the optional listener is asked first, and a true return skips the
 * navigation.
 */
package com.dravevel.quran.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravevel.quran.PageBrowserActivity;
import com.dravevel.quran.R;
import com.dravevel.quran.SearchResultsActivity;
import com.dravevel.quran.data.QData;
import com.dravevel.quran.data.QData.AyaInfo;
import com.dravevel.quran.data.QData.SearchResultInfo;

import java.util.ArrayList;

public class QuranSearchDialog {

  /**
   * Each method returns true when it handled the event; the dialog then performs no navigation
   * and, except after a suggestion click, does not dismiss itself either.
   */
  public interface ISearchDialogEventsListener {

    // return true if the event has been consumed
    boolean onSearch(String query, DialogInterface dialog);
    boolean onSuggestionClickItem(SearchResultInfo info, DialogInterface dialog);
  }

  public static Dialog show(Context context) {

    return show(context, null);
  }


  public static Dialog show(final Context context,
    final ISearchDialogEventsListener searchDialogEventsListener) {

    final Dialog dialog = new Dialog(context, R.style.SearchDialogTheme);
    dialog.setContentView(R.layout.activity_search_bar);

    Window window = dialog.getWindow();

    if (window != null) {

      WindowManager.LayoutParams lp = window.getAttributes();
      lp.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
      // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, so the suggestion
      // dropdown stays above it.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(final DialogInterface dialogInterface) {

        final AutoCompleteTextView autoCompleteTextView = dialog.findViewById(R.id.searchQuery);

        if (autoCompleteTextView == null) return;

        autoCompleteTextView.requestFocus();

        final ArrayAdapter<SearchResultInfo> searchResultsAdapter =
          setupAutoCompleteTextView(autoCompleteTextView);

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

            SearchResultInfo info = (SearchResultInfo)parent.getItemAtPosition(position);
            // Dismissal waits for the input method's ResultReceiver callback so the keyboard is
            // closed before the dialog goes away. Without an active keyboard the dialog is
            // dismissed at once. Either way, the code below runs immediately and does not wait for
            // the dismissal.
            InputMethodManager imm =
            (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && imm.isActive(autoCompleteTextView)) {

              imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken()
                ,0,new ResultReceiver(new Handler()) {

                  @Override
                  protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    dialogInterface.dismiss();
                  }
                });
            } else {

              dialogInterface.dismiss();
            }

            if (searchDialogEventsListener != null &&
            searchDialogEventsListener.onSuggestionClickItem(info, dialogInterface)) {

              return;
            }

            // The anonymous Params subclass sets its fields in an instance initializer: the
            // suggestion's page, with its sura and aya as the selected aya.
            PageBrowserActivity.createActivity(context, new PageBrowserActivity.Params() {
              {
                pageIndex = info.pageIndex();
                selectedAya = new AyaInfo(info.suraIndex(), info.ayaIndex());
              }
            });
          }
        });

        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

          @Override
          public boolean onEditorAction (TextView v,
            int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

              // The branch depends on whether the adapter currently holds suggestions: any rows
              // send the text to the full-text results screen, and none make it try the text as a
              // page number.
              if (searchResultsAdapter.getCount() > 0) {

                Context context = v.getContext();
                String query  = autoCompleteTextView.getText().toString();

                if (searchDialogEventsListener != null &&
                searchDialogEventsListener.onSearch(query, dialogInterface)) {

                  return true;
                }

                context.startActivity(new Intent(context, SearchResultsActivity.class)
                  .putExtra("query", query));
                dialogInterface.dismiss();

              } else {

                //
                // start pages search
                //
                String query = v.getText().toString();
                int page_index = 0;

                try {

                  // Page numbers are 1-based for the user and 0-based here: "5" gives 4. Text that
                  // is not a number returns false, so the action is not consumed. An out-of-range
                  // number such as "605" (index 604) returns true and does nothing.
                  page_index = Integer.parseInt(query) - 1;

                } catch (NumberFormatException e) {

                  return false;
                }

                if (page_index < 0 || page_index >= 604) return true;

                if (searchDialogEventsListener != null &&
                searchDialogEventsListener.onSuggestionClickItem(new SearchResultInfo(page_index),
                                                                 dialogInterface))
                  return true;

                // Copied into a final local so that the anonymous Params initializer can read it.
                final int p = page_index;

                PageBrowserActivity.createActivity(context, new PageBrowserActivity.Params() {
                  { pageIndex = p; }});
                dialogInterface.dismiss();
              }

              return true;
            }

            return false;
          }
        });

        // setup button
        ImageButton searchButton = dialog.findViewById(R.id.search_button);

        searchButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            String s = autoCompleteTextView.getText().toString();
            // An empty field is ignored so that it never reaches the results screen.
            if (s.length() == 0) return; // empty query

            try {
              // Unlike the keyboard action, the button ignores the suggestion count. Text that
              // parses as an integer is always a page: "0" or "605" is dropped silently. Text that
              // does not parse, such as "12a", falls through to the text search in the catch
              // block.
              int page_index = Integer.parseInt(s) - 1;

              if (page_index < 0 || page_index >= 604) return;

              if (searchDialogEventsListener != null &&
                searchDialogEventsListener.onSuggestionClickItem(new SearchResultInfo(page_index),
                                                                 dialogInterface))
                return;

              dialogInterface.dismiss();

              PageBrowserActivity.createActivity(context, new PageBrowserActivity.Params() {
                { pageIndex = page_index; }});

            } catch (NumberFormatException e) {

              // search aya
              String query = s;
              if (searchDialogEventsListener != null &&
                searchDialogEventsListener.onSearch(query, dialogInterface))
                return;

              dialogInterface.dismiss();

              context.startActivity(new Intent(context, SearchResultsActivity.class)
                .putExtra("query", query));
            }
          }
        });
      }
    });

    dialog.show();

    return dialog;
  }


  private static ArrayAdapter<SearchResultInfo> setupAutoCompleteTextView(
    final AutoCompleteTextView autoCompleteTextView) {

    final Context context = autoCompleteTextView.getContext();
    autoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // A threshold of 1 starts filtering after the first typed character.
    autoCompleteTextView.setThreshold(1);
    autoCompleteTextView.setHint(R.string.search_hint);
    autoCompleteTextView.setSingleLine();
    autoCompleteTextView.setBackgroundResource(0);

    ArrayAdapter<SearchResultInfo> adapter = new ArrayAdapter<SearchResultInfo>
    (context, R.layout.search_suggestion_item, R.id.aya_text, new SearchResultInfo[0]) {

      // The base ArrayAdapter is given an empty array; getItem and getCount are overridden to read
      // this list instead, and publishResults refills it.
      ArrayList<SearchResultInfo> mFilteredList = new ArrayList<>();

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        TextView textAya = view.findViewById(R.id.aya_text);
        TextView textLocation = view.findViewById(R.id.sura_location);
        SearchResultInfo info = getItem(position);
        textAya.setText(info.toString());
        textLocation.setText(info.getDescription());
        return view;
      }

      @Override
      public Filter getFilter() {
        return new Filter() {

          @Override
          protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults fr = new FilterResults();
            // Filter runs performFiltering on a worker thread, so QData.searchFor runs off the UI
            // thread. The query is lowercased, and a null constraint becomes "".
            String input = constraint != null ? constraint.toString().toLowerCase() : "";
            ArrayList<SearchResultInfo> filteredList = QData.searchFor(context, input);
            fr.values = filteredList;
            fr.count = filteredList.size();
            return fr;
          }

          @Override
          protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread, which makes it the only place mFilteredList
            // changes. An empty result invalidates the data rather than reporting a change.
            mFilteredList.clear();
            if (results.count > 0) {
              for (SearchResultInfo info : (ArrayList<SearchResultInfo>)results.values)
                mFilteredList.add(info);
              notifyDataSetChanged();
            }
            else notifyDataSetInvalidated();
          }
       };
      }

      @Override
      public SearchResultInfo getItem(int index) {

        return mFilteredList.get(index);
      }

      @Override
      public int getCount() {

        return mFilteredList.size();
      }
    };

    autoCompleteTextView.setAdapter(adapter);

    autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {

        // Each time the field gains focus its text is cleared; losing focus hides the soft
        // keyboard.
        if (hasFocus) {

          autoCompleteTextView.setText("");
          return;
        }

        InputMethodManager imm =
          (InputMethodManager) context.getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (v.getWindowToken(), 0);
      }
    });

    return adapter;
  }
}
