/*
 * Loads per-page aya location lists from JSON assets and answers where a given aya sits on its
 * page. getPageData serves a page from a static Hashtable cache, or reads the asset
 * pm_<page+1>.json on an AsyncTask, caches a non-null result and hands it to the caller's
 * callback. The callback therefore runs synchronously on a cache hit and later on the UI thread
 * otherwise. The getAyaLocation overloads pick a page index, fetch that page through getPageData,
 * and scan its entries for the requested aya.
 */
package com.dravevel.quran.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class PageMap {
    private static Hashtable<Integer, PageMapData> mPageList = new Hashtable<>();

    /**
     * One aya's entry from a page map file; sura, aya and page are 1-based, which is why
     * comparisons against the 0-based QData indices add or subtract one.
     */
    public static class AyaLocation {
        public int sura;
        public int aya;
        public int spos;
        public int epos;
        public int sline;
        public int eline;
        public int page;

        public boolean matches(QData.AyaInfo aya) {
            if (aya == null) {
                return false;
            } else {
                // AyaInfo holds 0-based indices, so sura index 1 and aya index 4 match an entry
                // with sura 2 and aya 5.
                return ((aya.sura + 1 == sura) && (aya.aya + 1 == this.aya));
            }
        }
    }

    public static class PageMapData {
        public ArrayList<AyaLocation> child_list;
    }

    public interface IGetMapLocationCallback {
        void onSuccess(AyaLocation ayaLoc);
        void onFailure(int err);
    }

    public interface IGetDataCallback {
        void onSuccess(PageMapData data);
    }

    public static void getPageData(Context context, final int pageIndex, final IGetDataCallback callback) {
        if ((mPageList != null) && (mPageList.containsKey(pageIndex))) {
            callback.onSuccess(mPageList.get(pageIndex));
        } else {
            JSONLoader loader = new JSONLoader(context, new IGetDataCallback() {
                @Override
                public void onSuccess(PageMapData data) {
                    // A failed read arrives as null and is not cached, so a later request for the
                    // same page reads the asset again.
                    if (mPageList != null && data != null) {
                        mPageList.put(pageIndex, data);
                    }
                    callback.onSuccess(data);
                }
            });
            // Asset names are 1-based: page index 0 reads pg_map/pm_1.json.
            loader.execute("pg_map/pm_" + Integer.toString(pageIndex+1) + ".json");
        }
    }

    private static void getAyaLocation(Context context, final int sura, final int aya, int pageIndex, final IGetMapLocationCallback callback) {
        getPageData(context, pageIndex, new IGetDataCallback() {
            @Override
            public void onSuccess(PageMapData data) {
                if (data != null) {
                    for (int i=0; i<data.child_list.size(); i++) {
                        AyaLocation ayaLoc = data.child_list.get(i);
                        // Linear scan that returns the first entry whose 1-based sura and aya
                        // equal the 0-based arguments plus one; no match, or a null page, ends in
                        // onFailure with code 0.
                        if (ayaLoc.sura-1 == sura && ayaLoc.aya-1 == aya) {
                            callback.onSuccess(ayaLoc);
                            return;
                        }
                    }
                }
                callback.onFailure(0);
            }
        });
    }

    public static void getAyaLocation(Context context, final int sura, final int aya, final IGetMapLocationCallback callback) {
        // The page comes from QData, which needs its data loaded; without data, or for a sura
        // index at or past sura_count, the page index passed on is -1.
        getAyaLocation(context, sura, aya, QData.findSuraAndAyaPage(sura, aya), callback);
    }

    public static void getAyaLocation(Context context, final QData.AyaInfo aya, final IGetMapLocationCallback callback) {
        // Uses the page already stored in the AyaInfo instead of searching QData for it.
        getAyaLocation(context, aya.sura, aya.aya, aya.page, callback);
    }

    private static class JSONLoader extends AsyncTask<String, Void, PageMapData> {
        IGetDataCallback mCallback;
        AssetManager mAssetManager;

        JSONLoader(Context context, IGetDataCallback callback) {
            mCallback = callback;
            mAssetManager = context.getAssets();
        }

        @Override
        protected PageMapData doInBackground(String...files) {
            String file = files[0];
            try (InputStream in = mAssetManager.open(file);
                 InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                Gson g = new GsonBuilder().create();
                return g.fromJson(reader, PageMapData.class);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(PageMapData data) {
            super.onPostExecute(data);
            // Runs on the UI thread and passes the result on, null included.
            mCallback.onSuccess(data);
        }
    }
}
