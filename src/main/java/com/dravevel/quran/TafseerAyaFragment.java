/*
 * A pager page that fetches one aya's commentary from the selected source in the background and
 * shows it as formatted text. The fragment shows a loading, failure or content state, and a retry
 * button restarts the fetch. Each load records the source it used. checkUpdate compares that
 * record with TafseerActivity.activeTafseer to decide whether to fetch again, and onPostExecute
 * drops any result whose source no longer matches the latest load.
 */
package com.dravevel.quran;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravevel.quran.data.QData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class TafseerAyaFragment extends Fragment {

    /**
     * Argument keys used by newInstance to store the 0-based sura and aya indices, which onCreate
     * reads back.
     */
    private static final String PARAM_SURA = "sura_index";
    private static final String PARAM_AYA = "aya_index";

    private int suraIndex;
    private int ayaIndex;

    TextView mViewer;
    /**
     * This stays null until onCreateView runs, so checkUpdate does nothing for a fragment whose
     * view does not yet exist.
     */
    private QData.AyaInfo loadedAya;
    /**
     * The source index of the most recent load started by showAya, compared with the activity's
     * static selection.
     */
    private int loadedTafseer;

    public TafseerAyaFragment() {
        // Required empty public constructor
    }

    /**
     * The boxed arguments are unboxed by putInt, so each must be non-null.
     */
    public static TafseerAyaFragment newInstance(Integer suraIndex, Integer ayaIndex) {
        TafseerAyaFragment fragment = new TafseerAyaFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_SURA, suraIndex);
        args.putInt(PARAM_AYA, ayaIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            suraIndex = getArguments().getInt(PARAM_SURA);
            ayaIndex = getArguments().getInt(PARAM_AYA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tafseer_aya, container, false);
        mViewer = view.findViewById(R.id.htmlViewer);

        loadedAya = new QData.AyaInfo(suraIndex, ayaIndex);

        // Retry runs the same load again for the same aya and the current source.
        view.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAya(view);
            }
        });

        showAya(view);
        return view;
    }

    /**
     * Returns true only when the view exists and the source has changed since the last load, in
     * which case a new load has just started.
     */
    public boolean checkUpdate() {
        if (loadedAya != null && loadedTafseer != TafseerActivity.activeTafseer) {
            showAya(getView());
            return true;
        }
        return false;
    }

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails with a
        // RuntimeException. TafseerActivity implements it.
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    void showAya(View v) {
        // This is recorded before the task starts, so a load already running for another source
        // finds a mismatch when it finishes and drops its result.
        loadedTafseer = TafseerActivity.activeTafseer;

        // The thread-pool executor lets loads for several pager pages run in parallel instead of
        // one after another.
        new LoadPage(v, getString(R.string.loading), loadedAya)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadPage extends AsyncTask<String, Void, String> {

        View mRootView;
        QData.AyaInfo mAyaInfo;
        // The source this load was started for, so its URL and charset agree.
        int mTafseer = TafseerActivity.activeTafseer;

        /**
         * The constructor runs on the calling thread, so the loading text, spinner and hidden
         * failure message appear before any network work begins.
         */
        LoadPage(View rootView, String loadingText, QData.AyaInfo info) {
            mRootView = rootView;
            mAyaInfo = info;

            TextView contentView = mRootView.findViewById(R.id.htmlViewer);
            contentView.setText(loadingText);

            mRootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.failure_msg).setVisibility(View.GONE);
            mRootView.findViewById(R.id.content_container).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            // The format uses 1-based numbers. For example, sura index 1 and aya index 4 give 2
            // and 5. Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            String tafseerUrl = String.format(Locale.ENGLISH,
                    TafseerActivity.tafseerLinks[mTafseer],
                    mAyaInfo.sura + 1, mAyaInfo.aya + 1);

            try (InputStream in = (InputStream) new URL(tafseerUrl).getContent()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[0x1000];

                int nread;
                // Copies the response in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                while ((nread = in.read(buffer)) != -1) {
                    out.write(buffer, 0, nread);
                }
                byte[] bytes = out.toByteArray();
                // The first four sources are served in Arabic Windows encoding
                String charSet = mTafseer < 4 ? "windows-1256" : "UTF-8";
                return new String(bytes, charSet);
            } catch (IOException e) {
                e.printStackTrace();
                // A null result tells onPostExecute to show the failure message and hide the
                // content.
                return null;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A load for a source that was switched away from while it ran is dropped.
            if (mTafseer != loadedTafseer)
                return;
            mRootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            if (s == null) {
                mRootView.findViewById(R.id.failure_msg).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.content_container).setVisibility(View.GONE);
                return;
            }
            // Newlines are removed first because "." in the pattern below does not match a line
            // break. The greedy pattern then deletes everything from the first head tag to the
            // last closing head tag.
            s = s.replaceAll("\n", "");
            s = s.replaceAll("<head>.*</head>", "");
            TextView contentView = mRootView.findViewById(R.id.htmlViewer);
            contentView.setText(Html.fromHtml(s));
        }
    }

}
