/*
 * Holds the static index data describing the page layout of the text, loaded once from the
 * qdata.json asset, and answers page, sura, part and aya lookups from it, plus text search.
 * getData must complete before most helpers are useful: it parses the asset on an AsyncTask and
 * stores the result in the static mData, which the lookups read. Some of them return 0, -1 or
 * defaults while mData is null; others dereference it directly. Stored sura, aya, page and part
 * numbers are 1-based and the methods convert them to 0-based indices. Aya text and search come
 * from the quran_data table opened through UserDataDB, and sura names come from a string-array
 * resource.
 */
package com.dravevel.quran.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravevel.quran.R;
import com.dravevel.quran.db.UserDataDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QData {
    /**
     * First sura and aya on a page, both 1-based; pagesInfo holds one of these per page, indexed
     * by 0-based page.
     */
    public static class PageInfo {
        public int s; // sura
        public int a; // aya
    }

    /**
     * Start and end pages of a part, 1-based and inclusive, as pageToPart and partStartPageIndex
     * use them.
     */
    public static class PartInfo {
        public int p; // start page
        public int ep; // end page
    }

    /**
     * These defaults are what getSuraInfo returns when the data is not loaded or the index is past
     * the end.
     */
    public static class SuraInfo {
        public int sp = 1; // start page
        public int ep = 1; // end page
        public int t = 0; // = 0 (makki) / 1 (madani)
        public int ac = 7; // aya count
    }

    public static class Data {
        public ArrayList<PageInfo> pagesInfo;
        public ArrayList<PartInfo> parts;
        public ArrayList<SuraInfo> sura_info;
        public int sura_count;
        public int pages_count;
    }

    public interface IGetDataCallback<T> {
        void onSuccess(T qData);
    }

    /**
     * Static cache read by the lookup helpers below; it stays null until getData's loader
     * finishes.
     */
    public static Data mData;

    public static void getData(Context context, final IGetDataCallback<Data> callback) {
        if (mData != null) {
            callback.onSuccess(mData);
        } else {
            JSONLoader<Data> jsonLoader = new JSONLoader(
                    "qdata.json", Data.class, new IGetDataCallback<Data>() {
                @Override
                public void onSuccess(Data result) {
                    // A null result from a failed read leaves mData null, so the next getData call
                    // starts a new load.
                    mData = result;
                    if (callback != null)
                        callback.onSuccess(mData);
                }
            });
            jsonLoader.execute(context);
        }
    }

    /**
     * Generic asset-to-object loader: the Context is passed to execute, while the file name and
     * target class are passed to the constructor.
     */
    public static class JSONLoader<T> extends AsyncTask<Context, Void, T> {
        IGetDataCallback<T> mCallback;
        private String mJsonFile;
        Class<T> mCls;

        JSONLoader(String jsonFile, Class<T> cls, IGetDataCallback<T> callback) {
            mCallback = callback;
            mJsonFile = jsonFile;
            mCls = cls;
        }

        @Override
        protected T doInBackground(Context...args) {
            Context context = args[0];
            AssetManager assetManager = context.getAssets();
            try (InputStream in = assetManager.open(mJsonFile);
                 InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                Gson g = new GsonBuilder().create();
                // Parses the asset as UTF-8 with Gson; on IOException it prints the trace and
                // returns null.
                return g.fromJson(reader, mCls);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(T data) {
            super.onPostExecute(data);
            if (mCallback != null) {
                mCallback.onSuccess(data);
                // Clearing the callback means each loader delivers its result at most once.
                mCallback = null;
            }
        }
    }

    /**
     * Returns the 0-based page indices of a sura, optionally trimmed; first_page and last_page are
     * 0-based page indices within the sura's range, and -1 means no trim on that side. Example: sp
     * 2 and ep 5 give indices 1..4; first_page 2 makes first_ex 1, so the result is {2, 3, 4}.
     * Requires mData to be loaded.
     */
    public static int[] getSuraPageListEx(int sura, int first_page, int last_page) {
        SuraInfo suraInfo = mData.sura_info.get(sura);
        int sp = suraInfo.sp-1;
        int ep = suraInfo.ep-1;
        int total_pages = ep-sp+1;
        int first_ex = 0;
        int last_ex = 0;
        if (first_page != -1) {
            first_ex = first_page - sp;
        }
        if (last_page != -1) {
            last_ex = ep - last_page;
        }
        int[] pages = new int[total_pages-first_ex-last_ex];
        for (int i=0; i<total_pages-last_ex-first_ex; i++) {
            pages[i] = sp+first_ex+i;
        }
        return pages;
    }

    public static int[] getSuraPageList(int sura) {
        return getSuraPageListEx(sura, -1, -1);
    }

    /**
     * Position of an aya as 0-based sura, aya and page indices.
     */
    public static class AyaInfo {
        public int sura;
        public int aya;
        public int page;

        AyaInfo(int _sura, int _aya, int _page) {
            sura = _sura;
            // aya -1 asks for the aya at which this sura starts on the page; pageStartAyaIndex
            // passes a concrete aya back into this constructor, so the recursion stops after one
            // level.
            if (_aya == -1) {
                AyaInfo ayaInfo = QData.pageStartAyaIndex(_page, _sura);
                aya = ayaInfo.aya;
            } else {
                aya = _aya;
            }
            page = _page;
        }

        public AyaInfo(int _sura, int _aya) {
            this(_sura, _aya, QData.findSuraAndAyaPage(_sura, _aya));
        }

        public AyaInfo(PageMap.AyaLocation ayaLoc) {
            // PageMap locations are 1-based, hence the minus one on each field.
            this(ayaLoc.sura-1, ayaLoc.aya-1, ayaLoc.page-1);
        }

        /**
         * Compares sura and aya only; page is not part of equality.
         */
        public boolean equals(AyaInfo ayaInfo) {
            return ayaInfo != null && sura == ayaInfo.sura && aya == ayaInfo.aya;
        }

        /**
         * Moves this instance to the next aya in place and returns it. After a sura's last aya it
         * goes to aya 0 of the next sura, except at sura index 113, where sura and aya stay as
         * they are. The page is then recomputed. With mData null nothing changes.
         */
        public AyaInfo forwardAya() {
            if (mData != null) {
                SuraInfo suraInfo = mData.sura_info.get(sura);
                if (aya < suraInfo.ac-1) {
                    aya ++;
                } else {
                    if (sura < 113) {
                        sura++;
                        aya = 0;
                    }
                }
                page = QData.findSuraAndAyaPage(sura, aya);
            }
            return this;
        }

        /**
         * Mirror of forwardAya: from aya 0 it goes to the last aya of the previous sura, and at
         * sura 0 aya 0 it stays put; the page is recomputed either way.
         */
        public AyaInfo backwardAya() {
            if (mData != null) {
                if (aya > 0) {
                    aya --;
                } else {
                    if (sura > 0) {
                        sura--;
                        SuraInfo suraInfo = mData.sura_info.get(sura);
                        aya = suraInfo.ac - 1;
                    }
                }
                page = QData.findSuraAndAyaPage(sura, aya);
            }
            return this;
        }
    }

    /**
     * Converts a running aya count over all suras into sura and aya. Example with counts 7 and
     * 286: abs 10 is not below 7, so total becomes 7, and sura 1 yields aya 3. Values past the end
     * give sura 0 aya 0. Requires mData.
     */
    public static AyaInfo fromAbsAya(int abs_aya) {
        int total = 0;
        int i = 0;
        for (SuraInfo suraInfo : mData.sura_info) {
            if (abs_aya < total+suraInfo.ac)
                return new AyaInfo(i, abs_aya-total);
            total += suraInfo.ac;
            i ++;
        }
        return new AyaInfo(0, 0);
    }

    /**
     * Inverse of fromAbsAya: sums the aya counts of the suras before this one, with the loop
     * capped at the list size, then adds the aya index. Returns 0 while the data is not loaded.
     */
    public static int toAbsAya(AyaInfo ayaInfo) {
        if (mData != null && mData.sura_info != null) {
            int ac = mData.sura_info.size();
            int total = 0;
            for (int i=0; i<ayaInfo.sura && i<ac; i++) {
                total += mData.sura_info.get(i).ac;
            }
            return total + ayaInfo.aya;
        } else
            return 0;
    }

    /**
     * Packs sura and aya as sura*1000+aya, so sura 2 aya 5 gives 2005; getSuraPageMap passes these
     * as the _id values to getAyaText.
     */
    public static int toAbsId(AyaInfo ayaInfo) {
        return ayaInfo.sura * 1000 + ayaInfo.aya;
    }

    /**
     * Builds one string map per sura holding its 1-based number, name, formatted start page,
     * 0-based start page index, a makki or madani line with the aya count, and the text of its
     * first aya. All first-aya texts are fetched in a single query keyed by toAbsId. The list is
     * empty while mData is null.
     */
    public static List<HashMap<String, String>> getSuraPageMap(Context context) {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        if (mData != null) {
            ArrayList<Integer> absIds = new ArrayList<>();
            for (int i=0; i<mData.sura_info.size(); i++) {
                absIds.add(toAbsId(new AyaInfo(i, 0)));
            }
            SparseArray<String> text = getAyaText(context, absIds);
            for (int i = 0; i<mData.sura_info.size(); i++) {
                SuraInfo suraInfo = mData.sura_info.get(i);
                final HashMap<String, String> datum = new HashMap<>();
                datum.put("index", String.valueOf(i+1));
                datum.put("sura_name", getSuraName(context, String.valueOf(i+1)));
                datum.put("start_page", context.getString(R.string.page_no, suraInfo.sp));
                datum.put("start_page_index", String.valueOf(suraInfo.sp-1));
                datum.put("sura_info", context.getString((suraInfo.t==0?R.string.makki_aya:R.string.madani_aya), suraInfo.ac));
                datum.put("aya_text", text.get(toAbsId(new AyaInfo(i, 0))));
                data.add(datum);
            }
        }
        return data;
    }

    /**
     * index is a 1-based number given as text.
     */
    public static String getSuraName(Context context, String index) {
        return getSuraNames(context)[Integer.valueOf(index)-1];
    }

    /**
     * index is 0-based.
     */
    public static String getSuraName(Context context, int index) {
        return getSuraNames(context)[index];
    }

    /**
     * Filled lazily by searchFor and then reused across searches.
     */
    private static String[] mCachedSuraNames = null;

    private static String[] getSuraNames(Context context) {
        return (context.getResources().getStringArray(R.array.sura_names));
    }

    /**
     * Returns the 1-based number of the first part whose end page reaches this 0-based page; a
     * part ending on page 21 covers page index 20. Returns 0 if no part does or mData is null.
     */
    public static int pageToPart(int page) {
        int part = 0;
        if (mData != null) {
            for (int i=0; i<mData.parts.size(); i++) {
                PartInfo partInfo = mData.parts.get(i);
                if (partInfo.ep >= page+1) {
                    part = i+1;
                    break;
                }
            }
        }
        return part;
    }

    public static int partStartPageIndex(int part) {
        int page = 0;
        if (mData != null) {
            // Indexes the parts list with part as given, clamped to 29, and converts the 1-based
            // start page to an index.
            page = mData.parts.get(part >= 30 ? 29 : part).p - 1;
        }
        return page;
    }

    /**
     * Returns the sura a page is attributed to. Normally that is its first sura, but when that
     * sura spans several pages, ends on this page, and the next sura begins here, the next sura is
     * returned. Example: a sura with sp 10 and ep 12, at page index 11, with the next sura's sp
     * 12, yields the next sura.
     */
    public static int pageSuraIndex(int page) {
        int sura = 0;
        if (mData != null) {
            sura = mData.pagesInfo.get(page).s - 1;
            SuraInfo suraInfo = mData.sura_info.get(sura);
            if ((suraInfo.ep == page+1) && suraInfo.sp < suraInfo.ep) {
                if (mData.sura_info.get(sura+1).sp == page+1) {
                    sura++;
                }
            }
        }
        return sura;
    }

    public static int pageStartSuraIndex(int page) {
        int sura = 0;
        if (mData != null) {
            sura = mData.pagesInfo.get(page).s - 1;
        }
        return sura;
    }

    /**
     * Returns the aya index at which the given sura starts on this page; it is 0 when the page's
     * first entry belongs to a different sura.
     */
    public static AyaInfo pageStartAyaIndex(int page, int sura) {
        int aya = 0;
        if (mData != null) {
            PageInfo pageInfo = mData.pagesInfo.get(page);
            if (pageInfo.s == sura+1) {
                aya = pageInfo.a - 1;
            }
        }
        return new AyaInfo(sura, aya, page);
    }

    /**
     * Finds the 0-based page holding an aya by scanning the sura's pages in order and keeping the
     * last one whose first entry does not come after the target. Example: pages 1 and 2 start at
     * aya indices 0 and 5 of the sura; aya 4 keeps page 1 and stops at page 2. Returns -1 without
     * data or for a sura at or past sura_count.
     */
    public static int findSuraAndAyaPage(int sura, int aya) {
        int page = -1;
        if ((mData != null) && (sura < mData.sura_count)) {
            SuraInfo suraInfo = mData.sura_info.get(sura);
            page = suraInfo.sp-1;
            for (int i=suraInfo.sp-1; i<suraInfo.ep; i++) {
                PageInfo pageInfo = mData.pagesInfo.get(i);
                int next_sura = pageInfo.s-1;
                if (next_sura > sura) {
                    break;
                } else {
                    if (next_sura == sura && (pageInfo.a-1) > aya) {
                        break;
                    } else {
                        page = i;
                    }
                }
            }
        }
        return page;
    }

    /**
     * Folds text for comparison: deletes the listed Arabic-block code point ranges, maps several
     * letter variants and presentation forms onto single letters, and collapses runs of spaces.
     * One group of presentation forms becomes two letters, so the output length can differ from
     * the input.
     */
    public static String normalizeText(String text) {
        return text
                .replaceAll("[\u0600-\u061F]|[\u064B-\u065E]|[\u0670]|[\u06D6-\u06ED]", "")
                .replaceAll("[\u0622\u0623\u0625]|[\uFE81\uFE82\uFE8D\uFE8E]", "\u0627")
                .replaceAll("[\uFEF5-\uFEFC]", "\u0644\u0627")
                .replaceAll("[\u0676\u0624]", "\u0648")
                .replaceAll("[\u0629\uFE93\uFE94]", "\u0647")
                .replaceAll("[\u0626\u064A]|[\uFEF1-\uFEF4]", "\u0649")
                .replaceAll(" +", " ");
    }

    /**
     * One search hit: a sura-name match carries only a title and a page, while an aya text match
     * also carries a description, sura and aya.
     */
    public static class SearchResultInfo {
        int mSura;
        int mAya;
        int mPageIndex;
        String mTitle;
        String mDescription;
        Spannable mHighlightedTitle = null;

        public SearchResultInfo(int pageIndex) {
            mTitle = "";
            mPageIndex = pageIndex;
        }

        SearchResultInfo(String title, int pageIndex) {
            mTitle = title;
            mPageIndex = pageIndex;
        }

        SearchResultInfo(String title, String description, int pageIndex, int sura, int aya) {
            mTitle = title;
            mDescription = description;
            mPageIndex = pageIndex;
            mSura = sura;
            mAya = aya;
        }

        public SearchResultInfo highlightTitle(String text) {
            // The highlight is computed on the first call only; later calls keep it even if they
            // pass different text.
            if (mHighlightedTitle == null)
                mHighlightedTitle = highlightText(mTitle, text);
            return this;
        }

        public Spannable getHightlightedTitle() {
            return mHighlightedTitle;
        }

        public String toString() {
            return mTitle == null?"":mTitle;
        }

        public String getDescription() {
            return mDescription == null?"":mDescription;
        }

        public int pageIndex() {
            return mPageIndex;
        }

        public int suraIndex() {
            return mSura;
        }

        public int ayaIndex() {
            return mAya;
        }
    }

    /**
     * Sura-name matches come first: for any non-empty text, each name is normalized, lower-cased
     * and checked for the normalized query. Aya text search is added only when the text is longer
     * than two characters.
     */
    public static ArrayList<SearchResultInfo> searchFor(Context context, String text) {
        ArrayList<SearchResultInfo> results = new ArrayList<>();
        String query = normalizeText(text);
        if (mCachedSuraNames == null) {
            mCachedSuraNames = getSuraNames(context);
        }
        if (text.length() > 0) {
            for (int i = 0; i < mCachedSuraNames.length; i++) {
                if (normalizeText(mCachedSuraNames[i]).toLowerCase().contains(query)) {
                    // A sura hit points at the sura's 0-based start page.
                    results.add(new SearchResultInfo(context.getString(R.string.sura_name, mCachedSuraNames[i]), QData.getSuraInfo(i).sp - 1));
                }
            }
        }
        if (text.length() > 2) {
            results.addAll(QData.searchQuranText(context, text));
        }

        return results;
    }

    /**
     * Lists the 0-based suras on a page: the page's first sura plus each following sura whose
     * start page is this page. It stops at the first sura that does not start here, or at index
     * 113.
     */
    public static Integer[] pageSuraList(int index) {
        ArrayList<Integer> s = new ArrayList<>(3);
        if (mData != null) {
            int sura = mData.pagesInfo.get(index).s - 1;
            s.add(sura);
            while (sura < 113) {
                if (mData.sura_info.get(sura+1).sp == index+1) {
                    sura ++;
                    s.add(sura);
                }else {
                    break;
                }
            }
        }
        return s.toArray(new Integer[s.size()]);
    }

    public static String[] suraNames(Context context, Integer[] s) {
        ArrayList<String> ret_s = new ArrayList<>(s.length);
        for (Integer ix : s) {
            ret_s.add(getSuraName(context, ix));
        }
        return ret_s.toArray(new String[ret_s.size()]);
    }

    public static AyaInfo getPageFirstAyaInfo(int page) {
        if (mData == null) return null;
        PageInfo pageInfo = mData.pagesInfo.get(page);
        // Converts the stored 1-based entry to 0-based indices; returns null while the data is not
        // loaded.
        return new AyaInfo(pageInfo.s-1, pageInfo.a-1, page);
    }

    public static SuraInfo getSuraInfo(int suraIndex) {
        if (mData != null && suraIndex < mData.sura_info.size()) {
            return mData.sura_info.get(suraIndex);
        } else {
            return new QData.SuraInfo();
        }
    }

    /**
     * Colors the words of text that match the query. A window as wide as the query's word count
     * slides across the text's words; when the normalized window contains the normalized query,
     * each word in the window is colored at its indexOf position from a running offset. No spans
     * are added when the query has more words than the text.
     */
    private static Spannable highlightText(String text, String query) {
        Spannable spannableText = Spannable.Factory.getInstance().newSpannable(text);
        String[] qtextArr = text.split(" ");
        int idx = 0;
        String qstr = normalizeText(query.trim());
        String[] queryArr = qstr.split(" ");
        for (int i=0; i<qtextArr.length-queryArr.length+1; i++) {
            String[] queryText = new String[queryArr.length];
            System.arraycopy(qtextArr, i, queryText, 0, queryArr.length);
            if (normalizeText(TextUtils.join(" ", queryText)).contains(qstr)) {
                for (int j=0; j<queryArr.length; j++) {
                    String word = queryText[j];
                    int wordIdx = text.indexOf(word, idx);
                    spannableText.setSpan(new ForegroundColorSpan(0xffb71c1c),
                            wordIdx, wordIdx + word.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // The offset grows only by each word's length, without separators, and serves as the
            // start position for indexOf.
            idx += qtextArr[i].length();
        }
        return spannableText;
    }

    /**
     * Fetches aya text for a set of _id values in one IN query. The result is keyed by _id, and
     * ids with no matching row are absent from it. Cursor, helper and database are all closed
     * before returning.
     */
    public static SparseArray<String> getAyaText(Context context, ArrayList<Integer> absIds) {
        SparseArray<String> text = new SparseArray<>(absIds.size());
        SQLiteOpenHelper helper = new UserDataDB(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String whereClause = "_id in (" + TextUtils.join(",", absIds) + ")";
        Cursor cursor = db.query("quran_data", new String[]{"_id", "aya_text"}, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String str = cursor.getString(1);
                text.append(id, str);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        db.close();
        return text;
    }

    private static List<SearchResultInfo>searchQuranText(Context context, String query) {
        List<SearchResultInfo> searchResults = new ArrayList<>();
        SQLiteOpenHelper helper = new UserDataDB(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Apostrophes are removed from the normalized query, which is then bound as a LIKE pattern
        // on the stext column, with results ordered by _id.
        String q = QData.normalizeText(query).replaceAll("'", "");
        Cursor cursor = db.query("quran_data", new String[]{"sura", "aya", "page", "aya_text"}, "stext like ?",
                new String[]{"%" + q + "%"}, null, null, "_id");
        if (cursor.moveToFirst()) {
            String[] sura_names = getSuraNames(context);
            do {
                int sura = cursor.getInt(0);
                int aya = cursor.getInt(1);
                int page = cursor.getInt(2);
                String text = cursor.getString(3);
                // The title is the aya text and the description is the sura name with a 1-based
                // aya number; the sura value from the row indexes the names array directly.
                SearchResultInfo result = new SearchResultInfo(text, sura_names[sura] + " ("+ String.valueOf(aya+1) +")", page, sura, aya);
                searchResults.add(result);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        db.close();
        return searchResults;
    }
}
