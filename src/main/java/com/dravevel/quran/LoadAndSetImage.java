/*
 * Loads one page image for a fragment on a background thread. The PNG is read from a pages folder
 * under the app's external files directory, and is downloaded into it first when missing or when a
 * reload is forced. The constructor shows the fragment's progress indicator, doInBackground
 * fetches and decodes the file, and onPostExecute either shows the drawable or deletes the cached
 * file and shows the retry control. Views are looked up by id on the fragment's current view each
 * time, so nothing is changed once that view is gone.
 */
package com.dravevel.quran;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

class LoadAndSetImage extends AsyncTask<Boolean, Void, Drawable> {
    private String mFileName;
    private Fragment mPageFragment;

    LoadAndSetImage(Fragment pageFragment, String imagePageName) {
        // For imagePageName "12" the cached and downloaded file name is "page12.png".
        mFileName = "page" + imagePageName + ".png";
        mPageFragment = pageFragment;
        View fragView = pageFragment.getView();
        if (fragView != null) {
            fragView.findViewById(R.id.pageLoadProgress).setVisibility(View.VISIBLE);
            fragView.findViewById(R.id.image_load_error_retry).setVisibility(View.GONE);
        }
    }

    @Override
    protected Drawable doInBackground(Boolean... params) {
        // The optional first argument forces a fresh download; with no argument the cached file is
        // used when present.
        Boolean forceReload = params.length > 0 ? params[0] : false;
        try {
            Activity activity = mPageFragment.getActivity();
            // A fragment detached from its activity has no files directory. Null is returned, and
            // onPostExecute then shows retry if the view still exists.
            if (activity == null)
                return null;

            File androidDataPath = activity.getExternalFilesDir(null);
            File pagesPath = new File(androidDataPath, App.pagesFolder);
            if (!pagesPath.exists()) {
                if (!pagesPath.mkdir())
                    return null;
            }
            File rawpic = new File(pagesPath, mFileName);
            if (forceReload || !rawpic.exists()) {
                // The old drawable is removed from the ImageView before its file is overwritten.
                if (forceReload) {
                    //release resources
                    View fragView = mPageFragment.getView();
                    if (fragView != null) {
                        final ImageView pageImage = fragView.findViewById(R.id.quranPageImage);
                        if (pageImage != null)
                            // Views are changed on the UI thread only.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageImage.setImageDrawable(null);
                                }
                            });
                    }
                }
                URL url = new URL("http://www.pages.example/" + App.pagesFolder + "/" + mFileName);
                try (InputStream in = (InputStream) url.getContent();
                     OutputStream out = new FileOutputStream(rawpic)) {
                    byte buffer[] = new byte[4096];
                    // Copies the response into the cache file in 4096-byte chunks until read
                    // returns -1 at the end of the stream.
                    for (; ; ) {
                        int bytesRead = in.read(buffer);
                        if (bytesRead == -1)
                            break;
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
            // Returns null when the file cannot be decoded, which onPostExecute treats like a
            // failed download.
            return Drawable.createFromPath(rawpic.getAbsolutePath());
        } catch (IOException e1) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable imageDrawable) {

        View fragView = mPageFragment.getView();
        if (fragView != null) {
            fragView.findViewById(R.id.pageLoadProgress).setVisibility(View.GONE);
            if (imageDrawable != null) {
                ImageView pageImage = fragView.findViewById(R.id.quranPageImage);
                pageImage.setImageDrawable(imageDrawable);
            } else {
                // An existing file skips the download, so a broken one is deleted here. Otherwise
                // it would fail again on every later load that is not forced.
                if (mPageFragment.getActivity() != null) {
                    File androidDataPath = mPageFragment.getActivity().getExternalFilesDir(null);
                    File pagesPath = new File(androidDataPath, App.pagesFolder);
                    if (pagesPath.exists()) {
                        File picFile = new File(pagesPath, mFileName);
                        if (picFile.exists())
                            picFile.delete();
                    }
                }
                fragView.findViewById(R.id.image_load_error_retry).setVisibility(View.VISIBLE);
            }
        }
    }
}
