/*
 * A builder-style wrapper around a Dialog with a custom layout. The setters only record the title,
 * message, button texts and listeners in fields, and show() copies them into the views and makes
 * the matching ones visible. The constructor inflates the layout, binds a SimpleAdapter to
 * mItemsList and installs the click handlers once. Those handlers read the listener fields at
 * click time, so the setters may be called in any order before show(). After show(), setters only
 * change fields, except setItems, which refreshes the list at once.
 */
package com.dravevel.quran.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravevel.quran.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDialog implements DialogInterface
{
  private Dialog mDialog;
  private String mPositiveButton;
  private String mNegativeButton;
  private String mTitle;

  private Context mContext;

  /**
   * The adapter was built on this exact list object, so setItems clears and refills it in place;
   * assigning a new list would leave the adapter showing the old rows.
   */
  List<HashMap<String,String>> mItemsList;
  private DialogInterface.OnClickListener mItemsClickListener;
  private DialogInterface.OnClickListener mPositiveButtonListener;
  private DialogInterface.OnClickListener mNegativeButtonListener;
  private String mMessage;

  public AppDialog show()
  {
    ((TextView)mDialog.findViewById(R.id.title_text)).setText(mTitle);

    View button_bar = mDialog.findViewById(R.id.buttonBar);

    // show() only ever makes the bar and buttons visible and never hides them, so a button hidden
    // by the layout stays hidden when its text is null.
    if (mPositiveButton != null) {

      Button positive_button = mDialog.findViewById(R.id.button1);
      positive_button.setText(mPositiveButton);
      positive_button.setVisibility(View.VISIBLE);
      button_bar.setVisibility(View.VISIBLE);
    }

    if (mNegativeButton != null) {

      Button negative_button = mDialog.findViewById(R.id.button2);
      negative_button.setText(mNegativeButton);
      negative_button.setVisibility(View.VISIBLE);
      button_bar.setVisibility(View.VISIBLE);

      // The divider between the two buttons is shown only when both button texts were set.
      if (mPositiveButton != null) {

        mDialog.findViewById(R.id.buttons_divider).setVisibility(View.VISIBLE);
      }
    }

    //  set dialog message
    TextView dialogMsg = mDialog.findViewById(R.id.dialogMsg);

    if (mMessage != null) {

      dialogMsg.setText(mMessage);
      dialogMsg.setVisibility(View.VISIBLE);
    }

    mDialog.show();

    return this;
  }

  public AppDialog(Context context)
  {
    mContext = context;
    mDialog = new Dialog(context, R.style.AppDialogTheme);
    mItemsList = new ArrayList<HashMap<String,String>>(5);

    mPositiveButtonListener = null;
    mNegativeButtonListener = null;
    mMessage = null;

    Window window = mDialog.getWindow();

    if (window != null) {

      // Android requires requestFeature before setContentView below, or it throws; this removes
      // the platform title so only the layout's title_text shows.
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    mDialog.setContentView(R.layout.app_dialog);

    ListView list = mDialog.findViewById(R.id.contentPanel);

    list.setAdapter(
      new SimpleAdapter(context, mItemsList,
      R.layout.app_dialog_list_item,
      new String[]{"item_text"},
      new int[] {R.id.app_dialog_list_item_text} ));

    // Captured so that the anonymous listeners pass this wrapper, not the inner Dialog, as the
    // DialogInterface argument.
    final AppDialog dlgInterface = this;

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View arg1,
          int position, long arg3) {

        if (mItemsClickListener != null) {

          mItemsClickListener.onClick(dlgInterface, position);
        }
      }

    });

    mDialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        // With no listener the button just dismisses. A supplied listener receives which = 0 and
        // must dismiss the dialog itself, since nothing else does.
        if (mPositiveButtonListener != null) {

          mPositiveButtonListener.onClick(dlgInterface, 0);

        } else {

          mDialog.dismiss();
        }
      }
    });

    mDialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        if (mNegativeButtonListener != null) {

          mNegativeButtonListener.onClick(dlgInterface, 0);

        } else {

          mDialog.dismiss();
        }
      }
     });
  }

  public AppDialog setMessage(int resId)
  {
    setMessage(mContext.getString(resId));
    return this;
  }


  public AppDialog setMessage (String message)
  {
    mMessage = message;
    return this;
  }


  public AppDialog setIcon(int resid)
  {
    return this;
  }


  public AppDialog setItems(String[] items, DialogInterface.OnClickListener listener)
  {
    mItemsList.clear();

    for (String item : items) {

      HashMap<String, String> m = new HashMap<String, String>(1);
      m.put("item_text", item);
      mItemsList.add(m);
    }

    // A null listener keeps whatever item listener was set before, so items can be replaced
    // without losing it.
    if (listener != null) {

      mItemsClickListener = listener;
    }

    ListView l = mDialog.findViewById(R.id.contentPanel);

    if (l != null) {

      SimpleAdapter adapter = (SimpleAdapter)l.getAdapter();
      adapter.notifyDataSetChanged();

      // limit the list height to four items
      if (items.length > 4) {

        // Measuring with (0, 0) means unspecified width and height, so the first row reports its
        // natural size. A 48 px row gives a 192 px list, and the rest scrolls; lists of four or
        // fewer keep the layout's height.
        View v = adapter.getView(0, null, l);
        v.measure(0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
          (LinearLayout.LayoutParams.MATCH_PARENT, v.getMeasuredHeight() * 4);

        l.setLayoutParams(params);
      }
    }

    return this;
  }


  public AppDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener)
  {
    setPositiveButton(mContext.getString(resId), listener);
    return this;
  }

  public AppDialog setPositiveButton(String text, DialogInterface.OnClickListener listener)
  {
    mPositiveButton = text;
    mPositiveButtonListener = listener;

    return this;
  }


  public AppDialog setNegativeButton(int resId)
  {
    setNegativeButton(mContext.getString(resId));
    return this;
  }

  public AppDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener)
  {
    setNegativeButton(mContext.getString(resId), listener);
    return this;
  }

  /**
   * Uses the cancel string with no listener, so a click only dismisses.
   */
  public AppDialog setNegativeButton()
  {
    setNegativeButton(mContext.getString(R.string.cancel), null);
    return this;
  }

  public AppDialog setNegativeButton(String text) {

    setNegativeButton(text, null);
    return this;
  }

  public AppDialog setNegativeButton(String text, DialogInterface.OnClickListener listener)
  {
    mNegativeButton = text;
    mNegativeButtonListener = listener;

    return this;
  }


  public AppDialog setTitle(int resId) {

    setTitle(mContext.getString(resId));
    return this;
  }


  public AppDialog setTitle(String title) {

    mTitle = title;
    return this;
  }

  @Override
  public void cancel() {

    mDialog.cancel();
  }

  @Override
  public void dismiss() {

    mDialog.dismiss();
  }
}
