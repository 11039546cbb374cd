/*
 * Shows the full-reading (khatam) screen: a QuranPartsView of the parts plus Start, Resume and
 * Reset buttons. Their state comes from the last reading stop, which BookmarkList returns
 * asynchronously, and from the memorisation ranges in HifzData. onViewCreated finds partsView and
 * wires every listener; onStart then calls initViewModel, whose callback needs partsView already
 * set. Tapping a part opens the page browser at that part's first page, while start, resume and
 * reset open it in reading mode through resumeReading. The host calls onUpdateViewModel to reload
 * this state after auth or memorisation changes.
 */
package com.dravevel.quran;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.HifzData;
import com.dravevel.quran.data.QData;
import com.dravevel.quran.ui.AppDialog;
import com.dravevel.quran.widgets.QuranPartsView;

public class KhatamFragment extends Fragment implements HomeActivity.IUpdateViewModel {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public KhatamFragment() {
    }

    /**
     * Set in onViewCreated. It also holds the current reading stop, which the Resume and Reset
     * handlers read back instead of fetching it again.
     */
    QuranPartsView partsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no view there are no buttons to update, so loading is skipped. initViewModel checks
        // again because onUpdateViewModel may call it at any time.
        if (getView() == null)
            return;
        initViewModel();
    }

    void initViewModel() {
        View fragView = getView();
        if (fragView == null)
            return;
        final Button resetReadingStop = fragView.findViewById(R.id.reset_reading_stop);
        final Button resumeReading = fragView.findViewById(R.id.resume_reading);
        final Button startReading = fragView.findViewById(R.id.start_reading);
        BookmarkList.getLastReadPageInfo(new App.IAsyncResult<BookmarkList.ReadingStopInfo>() {
            @Override
            public void onSuccess(BookmarkList.ReadingStopInfo readingStopPage) {
                partsView.setReadingStopInfo(readingStopPage);
                // A stop past page 0 can be reset. A stopDate of 0 means no reading has been
                // started, so only Start shows; otherwise only Resume shows. For example,
                // pageIndex 0 with stopDate 0 hides Reset, shows Start and hides Resume.
                resetReadingStop.setVisibility(readingStopPage.pageIndex>0? View.VISIBLE: View.GONE);
                startReading.setVisibility(readingStopPage.stopDate == 0? View.VISIBLE: View.GONE);
                resumeReading.setVisibility(readingStopPage.stopDate == 0? View.GONE: View.VISIBLE);
                partsView.setHifzData(HifzData.mHifzRanges);
            }

            @Override
            public void onFailure(int err) {
                // On failure the view falls back to an empty ReadingStopInfo and to the buttons of
                // a reading not yet started; memorisation ranges are still drawn.
                partsView.setReadingStopInfo(new BookmarkList.ReadingStopInfo());
                resetReadingStop.setVisibility(View.GONE);
                startReading.setVisibility(View.VISIBLE);
                resumeReading.setVisibility(View.GONE);
                partsView.setHifzData(HifzData.mHifzRanges);
            }
        });
    }

    boolean checkLogin() {
        // Gate for the actions that begin a reading. Callers stop when it returns false, and it
        // passes the request code 2232 and the login message resource.
        return App.checkLogin(getActivity(), 2232, R.string.full_read_login_message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        partsView = view.findViewById(R.id.partsView);
        partsView.setReadingStopTitle(R.string.katam_page);
        // Tapping a part only browses: there is no login check and no startReading flag, unlike
        // the active-page and button actions below.
        partsView.setPartsNavigationListener(new QuranPartsView.IPartsNavigatinListener() {
            @Override
            public void onClickPart(int partIndex) {
                final int startPageIndex = QData.partStartPageIndex(partIndex);
                PageBrowserActivity.createActivity(getActivity(), new PageBrowserActivity.Params() {{
                    pageIndex = startPageIndex;
                }});
            }

            @Override
            public void onClickActivePage(final BookmarkList.ReadingStopInfo info) {
                if (!checkLogin())
                    return;
                // With no reading started, the user must confirm before a new full reading is
                // registered. Otherwise reading resumes straight at the stored page.
                if (info.stopDate == 0) {
                    AppDialog dialog = new AppDialog(getContext());
                    dialog.setTitle(R.string.start_reading_confirmation_title);
                    dialog.setMessage(R.string.start_reading_confirmation);
                    dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The new reading is registered before the browser opens at page 0.
                            BookmarkList.startNewFullReading();
                            resumeReading(0);
                        }
                    });
                    dialog.setNegativeButton(R.string.no);
                    dialog.show();
                } else {
                    resumeReading(info.pageIndex);
                }
            }
        });

        // Resume uses the stop that partsView received from the last initViewModel load, and it
        // has no login check.
        view.findViewById(R.id.resume_reading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookmarkList.ReadingStopInfo readingStop = partsView.getReadingStopInfo();
                resumeReading(readingStop.pageIndex);
            }
        });
        view.findViewById(R.id.start_reading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkLogin())
                    return;
                BookmarkList.startNewFullReading();
                resumeReading(0);
            }
        });
        view.findViewById(R.id.reset_reading_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetReading();
            }
        });
    }

    /**
     * Asks for confirmation and shows the stop as a one-based page, so pageIndex 41 appears as 42.
     * On yes it moves the last read page back to 0 and reopens reading from the first page.
     */
    void resetReading() {
        final BookmarkList.ReadingStopInfo stopInfo = partsView.getReadingStopInfo();
        AppDialog dialog = new AppDialog(getContext());
        dialog.setTitle(R.string.restart_khatam);
        dialog.setMessage(getString(R.string.confirm_reset_reading, stopInfo.pageIndex+1));

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BookmarkList.updateLastReadPage(0);
                resumeReading(0);
            }
        });
        dialog.setNegativeButton(R.string.no);
        dialog.show();
    }

    /**
     * Opens PageBrowserActivity in reading mode at the given zero-based page; the part taps open
     * it without startReading.
     */
    void resumeReading(final int readingPageIndex) {
        PageBrowserActivity.createActivity(getActivity(), new PageBrowserActivity.Params() {{
            pageIndex = readingPageIndex;
            startReading = true;
        }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_khatam, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onUpdateViewModel(HomeActivity.UpdateType updateType) {
        // Only auth and memorisation updates reload the state; any other update type leaves the
        // screen as it is.
        switch (updateType) {
            case UPDATE_AUTH:
            case UPDATE_HIFZ:
                initViewModel();
                break;
        }
    }
}
