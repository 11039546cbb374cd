/*
 * Keeps a user's hifz ranges in a Firebase "hifz" node and mirrors them in static in-memory lists.
 * Each child key is built from a zero-based start page and sura index, and each child holds pages,
 * revs and ts values. Writes such as addPages (which merges neighbouring ranges), promote,
 * deletePages and deleteRanges attach a child listener that calls reloadData once the awaited
 * change shows up, then detaches. reloadData refetches the node into mCachedHifzRanges and
 * mHifzRanges (unordered read) and into mListViewDataItems (ordered by ts), then broadcasts local
 * intents so the UI can refresh. findHifzRange and findSuraRanges answer only from those cached
 * lists, so they reflect the last completed reload. A local SQLite hifz table with one row per
 * page is written from the cache by saveFirebaseData2SQL; migrateSQL2Firebase regroups those rows
 * into ranges and replaces the Firebase node with them.
 */
package com.dravevel.quran.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dravevel.quran.App;
import com.dravevel.quran.R;
import com.dravevel.quran.db.UserDataDB;
import com.dravevel.quran.ui.AppDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HifzData {
    /**
     * Rows for the list screen, ordered by each range's ts. They are replaced wholesale by
     * updateListViewDataItems and emptied on failure, after which "update-hifz-list-data" is
     * broadcast. Values are strings, and sura_num and start_page are one-based.
     */
    public static List<HashMap<String, String>> mListViewDataItems = new ArrayList<>();

    /**
     * Same row maps, in the order the node returns its children without orderByChild.
     * findHifzRange walks this list and saveFirebaseData2SQL copies it, so both see only the state
     * of the last reload.
     */
    private static List<HashMap<String, String>> mCachedHifzRanges = new ArrayList<>();

    /**
     * HifzRange objects built from mCachedHifzRanges in the same order, with one subtracted from
     * sura_num and start_page; findSuraRanges scans this list.
     */
    public static ArrayList<HifzRange> mHifzRanges = new ArrayList<>(1);

    /**
     * One contiguous run of pages within a single sura, with zero-based indices. A pagesCount of 0
     * means no stored range covered the page it was looked up for.
     */
    public static class HifzRange {
        public int suraIndex;
        public int startPageIndex;
        public int pagesCount;

        // Sura index and starting page index of next HifzRange
        public int nextRangeSuraIndex;
        public int nextRangeStartPageIndex;

        // -1 if no previous HifzRange
        public int prevRangeStartPageIndex;

        /**
         * age is the whole number of days since the range's ts, and stays -1 until filled from a
         * loaded row; revs is the value stored under the range's revs key.
         */
        public int age;
        public int revs;

        HifzRange(int _suraIndex, int _startPageIndex, int _pagesCount) {
            suraIndex = _suraIndex;
            startPageIndex = _startPageIndex;
            pagesCount = _pagesCount;
            nextRangeSuraIndex = -1;
            prevRangeStartPageIndex = -1;
            nextRangeStartPageIndex = -1;
            age = -1;
            revs = 0;
        }

        /**
         * Pages run consecutively from startPageIndex, e.g. a start of 10 with 3 pages gives {10,
         * 11, 12}; the array is empty when pagesCount is 0.
         */
        int[] getPageList() {
            int[] pages = new int[pagesCount];
            for (int i = 0; i < pagesCount; ++i)
                pages[i] = startPageIndex + i;
            return pages;
        }

        /**
         * Does nothing without a user data node. The listener is attached before the transaction
         * starts so the change the transaction makes can reach it. On the first child added or
         * changed event it reloads with the review toast and detaches, so it runs at most once per
         * call.
         */
        void promote(final Context context) {
            if (App.userData == null)
                return;
            final DatabaseReference hifz = App.userData.child("hifz");
            hifz.keepSynced(true);
            // Key is the start page followed by the sura, each zero-padded to three digits, e.g.
            // page 10 of sura 2 gives "010002". getListViewDataItems splits keys at those same
            // positions, so every writer must use this format.
            String key = String.format(Locale.ENGLISH, "%03d%03d", startPageIndex, suraIndex);
            hifz.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String s) {
                    callBack();
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String s) {
                    callBack();
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                void callBack() {
                    Log.d("HifzData.promote", "callBack() invoked");
                    reloadData(context, R.string.hifz_review_confirmation_toast);
                    hifz.removeEventListener(this);
                }
            });

            // Overwrites ts with the current time, so the range shows 0 days on the next reload.
            // revs is set to this object's cached revs plus its page count, e.g. 4 earlier
            // revisions of a 3-page range become 7, rather than being read from mutableData.
            hifz.child(key).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    mutableData.child("ts").setValue(System.currentTimeMillis());
                    mutableData.child("revs").setValue(revs + pagesCount);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                }
            });

            // Counts every page of the range as read, without waiting for the transaction's
            // outcome.
            App.recordPageReadingActivity(pagesCount);
        }

        /**
         * Removes the whole range, because deletePages builds its key from the first listed page,
         * which getPageList always makes startPageIndex.
         */
        public void delete(final Context context) {
            deletePages(context, getSuraInfo().suraIndex, getPageList());
        }

        public boolean isActive() {
            return pagesCount > 0;
        }

        /**
         * Inclusive last index, e.g. a start of 10 with 3 pages gives 12.
         */
        int lastPageIndex() {
            if (pagesCount > 0)
                return startPageIndex + pagesCount - 1;
            return -1;
        }

        /**
         * Builds a fresh info object on each call from the current fields.
         */
        public HifzRangeSuraInfo getSuraInfo() {
            return new HifzRangeSuraInfo(suraIndex, startPageIndex, pagesCount);
        }

        /**
         * With fullString, the sura name and " - " come first. A range covering the whole sura
         * shows only the page count; otherwise getSuraDetails describes the part, and if that is
         * empty only the prefix remains.
         */
        public String toString(Context context, boolean fullString) {
            HifzRangeSuraInfo hifzRangeSuraInfo = getSuraInfo();
            String ret = "", details;
            if (fullString)
                ret = context.getString(R.string.sura_name, getSuraName(context, hifzRangeSuraInfo)) + " - ";
            if (pagesCount == hifzRangeSuraInfo.totalPages)
                details = context.getString(R.string.pages_count_prompt, hifzRangeSuraInfo.totalPages);
            else
                details = getSuraDetails(context, hifzRangeSuraInfo, " - ");
            if (details.length() > 0) {
                ret = ret + details;
            }
            return ret;
        }

        public String toString(Context context) {
            return toString(context, true);
        }

        /**
         * Empty when pagesPercent is 100 or more. A multi-page range gives "from start" when
         * startPrecent is 0, or else its one-based position in the sura, followed by the count
         * after lineBreak. A one-page range gives only its position, e.g. relative index 2 is
         * shown as page 3.
         */
        String getSuraDetails(Context context, HifzRangeSuraInfo info, String lineBreak) {
            String details = "";
            if (info.pagesPercent < 100) {
                if (pagesCount > 1) {
                    if (info.startPrecent == 0)
                        details += context.getString(R.string.from_start);
                    else
                        details += context.getString(R.string.from_the_page_prompt, info.startPageRelativeIndex + 1);
                    details += lineBreak + context.getString(R.string.pages_count_prompt, pagesCount);
                } else {
                    details += context.getString(R.string.the_page_prompt, info.startPageRelativeIndex + 1);
                }
            }
            return details;
        }

        /**
         * QData takes the one-based sura number as a string.
         */
        String getSuraName(Context context, HifzRangeSuraInfo info) {
            return QData.getSuraName(context, String.valueOf(info.suraIndex + 1));
        }

        /**
         * Inactive ranges get a transparent background; active ones use HifzAgeResource's 7 and 14
         * day bands.
         */
        public int getAgeResourceId() {
            if (!isActive())
                return R.color.bg_transparent;
            return HifzAgeResource(age);
        }

        /**
         * Under 7 days is strong, 7 to 13 is good, and 14 or more is weak; an unset age of -1
         * counts as strong.
         */
        public int getAgeColor(Context context) {
            int colorResource;
            if (age < 7)
                colorResource = R.color.strong_hifz;
            else if (age < 14)
                colorResource = R.color.good_hifz;
            else
                colorResource = R.color.weak_hifz;
            return context.getResources().getColor(colorResource);
        }
    }

    /**
     * Describes where a range sits inside its sura, as page counts and whole-number percentages of
     * the sura's length; getListViewDataItems packs the percentages into hifz_location.
     */
    public static class HifzRangeSuraInfo {
        public int suraIndex;
        public QData.SuraInfo suraInfo;
        public int hifzPages;
        public int totalPages;
        public int startPageRelativeIndex; // Relative to the starting page of this sura
        public int skippedPages;
        public int startPrecent;
        public int pagesPercent;

        HifzRangeSuraInfo(int _suraIndex, int startPageIndex, int pagesCount) {
            init(_suraIndex, startPageIndex, pagesCount);
        }

        /**
         * Worked example with sp 50 and ep 59: totalPages is 10, and a range starting at index 51
         * gives skippedPages 2 and startPrecent 20. An 8-page range reaches the end (2 + 8 = 10),
         * so pagesPercent is 100 - 20 = 80; a 3-page range gives 3 * 100 / 10 = 30.
         */
        private void init(int _suraIndex, int startPageIndex, int pagesCount) {
            suraIndex = _suraIndex;
            suraInfo = QData.getSuraInfo(suraIndex);
            skippedPages = startPageIndex - (suraInfo.sp - 1);
            hifzPages = pagesCount;
            totalPages = suraInfo.ep - suraInfo.sp + 1;
            startPageRelativeIndex = startPageIndex - (suraInfo.sp - 1);
            // Math.round receives an int that integer division has already truncated, so the value
            // is floored, e.g. 1 skipped page out of 3 gives 33.
            startPrecent = Math.round(skippedPages * 100 / totalPages);
            // When the range runs to the sura's last page, taking the remainder keeps startPrecent
            // + pagesPercent at exactly 100. For example, 1 skipped page of 3 with 2 hifz pages
            // gives 33 and 67 rather than 33 and 66.
            if (skippedPages + hifzPages == totalPages)
                pagesPercent = 100 - startPrecent;
            else
                pagesPercent = Math.round(hifzPages * 100 / totalPages);
        }
    }

    // Find HifzRange containing the specified pageIndex
    // Additionally, sets HifzRange.prevRangeStartPageIndex & HifzRange.nextRangeStartPageIndex
    public static HifzRange findHifzRange(int suraIndex, int pageIndex) {
        int prev = -1; // index of previous entry after this loop
        int i = mCachedHifzRanges.size(); // index of matching or next entry after this loop
        HifzRange retHifzRange = new HifzRange(suraIndex, pageIndex, 0);
        // Returns a range with pagesCount 0 when no cached row covers the page, still carrying its
        // neighbours. The early stop below relies on mCachedHifzRanges being sorted so that later
        // rows start at later pages or suras.
        for (int idx = 0; idx < mCachedHifzRanges.size(); ++idx) {
            HashMap<String, String> row = mCachedHifzRanges.get(idx);
            int rowSuraIndex = Integer.valueOf(row.get("sura_num")) - 1;
            int rowStartPageIndex = Integer.valueOf(row.get("start_page")) - 1;
            int rowHifzPagesCount = Integer.valueOf(row.get("pages_count"));
            // Matches only within the same sura and only when the page lies between the row's
            // start and start + count - 1; a row at 10 with 3 pages matches pages 10 to 12. The
            // rows just before and after become its neighbours.
            if (rowSuraIndex == suraIndex &&
                    pageIndex >= rowStartPageIndex
                    && pageIndex <= rowStartPageIndex + rowHifzPagesCount - 1) {
                retHifzRange.startPageIndex = rowStartPageIndex;
                retHifzRange.pagesCount = rowHifzPagesCount;
                retHifzRange.age = Integer.valueOf(row.get("last_review"));
                retHifzRange.revs = Integer.valueOf(row.get("revs"));
                i = idx + 1;
                prev = idx - 1;
                break;
            }
            // The first row starting at or after the page, in the same or a later sura, ends the
            // search without a match. That row becomes the next neighbour and the one before it
            // the previous.
            if (pageIndex <= rowStartPageIndex && suraIndex <= rowSuraIndex) {
                prev = idx - 1;
                i = idx;
                break;
            }
            // This row lies before the page, so it is the latest candidate for the previous
            // neighbour.
            prev = idx;
            i = idx + 1;
        }
        // prev stays -1 when the page precedes every row or matched the first row, leaving
        // prevRangeStartPageIndex at -1.
        if (prev >= 0) {
            final HashMap<String, String> prevRow = mCachedHifzRanges.get(prev);
            retHifzRange.prevRangeStartPageIndex = Integer.valueOf(prevRow.get("start_page")) - 1;
        }
        // i equals the list size when nothing follows, so both next fields stay -1.
        if (i < mCachedHifzRanges.size()) {
            final HashMap<String, String> nextRow = mCachedHifzRanges.get(i);
            retHifzRange.nextRangeStartPageIndex = Integer.valueOf(nextRow.get("start_page")) - 1;
            retHifzRange.nextRangeSuraIndex = Integer.valueOf(nextRow.get("sura_num")) - 1;
        }
        return retHifzRange;
    }

    // Delete a list of existing HifzRanges
    public static void deleteRanges(final Context context, ArrayList<HifzRange> hifzRanges) {
        // Does nothing without a user data node. The listener reloads with the removal toast on
        // the first child removal under hifz, whatever its key, and then detaches. That means at
        // most one reload runs however many keys are deleted.
        if (App.userData == null)
            return;
        final DatabaseReference hifz = App.userData.child("hifz");
        hifz.keepSynced(true);
        hifz.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                callBack(dataSnapshot, "onChildRemoved");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            void callBack(DataSnapshot snapshot, String methodName) {
                Log.d("HifzData.deleteRanges", methodName + "(" + snapshot.getKey() + ") invoked");
                reloadData(context, R.string.removed_hifz_page);
                hifz.removeEventListener(this);
            }
        });

        // Mapping a key to null in updateChildren deletes that child; every key goes out in this
        // single call.
        Map<String, Object> removeHifzChildren = new HashMap<>();
        for (HifzRange hifzRange : hifzRanges) {
            removeHifzChildren.put(String.format(Locale.ENGLISH, "%03d%03d", hifzRange.startPageIndex, hifzRange.suraIndex), null);
        }

        hifz.updateChildren(removeHifzChildren);
    }

    // Delete hifz range based on starting page index and sura index
    private static void deletePages(final Context context, final int suraIndex, int[] pageList) {
        // Only the key built from the first page is removed, and an empty page list returns before
        // any listener is attached. The listener ignores removals of other keys and detaches only
        // after seeing rangeKey's removal.
        if (App.userData == null)
            return;
        if (pageList.length <= 0)
            return;
        final int startPageIndex = pageList[0];
        final DatabaseReference hifz = App.userData.child("hifz");
        hifz.keepSynced(true);
        final String rangeKey = String.format(Locale.ENGLISH, "%03d%03d", startPageIndex, suraIndex);
        hifz.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                callBack(dataSnapshot, "onChildRemoved");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            void callBack(DataSnapshot snapshot, String methodName) {
                Log.d("HifzData.deletePages", methodName + "(" + snapshot.getKey() + ") invoked");
                if (snapshot.getKey().equals(rangeKey)) {
                    reloadData(context, R.string.removed_hifz_page);
                    hifz.removeEventListener(this);
                }
            }
        });

        Map<String, Object> removeStartPageNode = new HashMap<>();
        removeStartPageNode.put(rangeKey, null);

        hifz.updateChildren(removeStartPageNode);
    }

    // NOTE: Multiple HifzRange objects in HifzPagesList corresponding to the same Sura
    //       for determining hifz update prompt
    public static ArrayList<HifzRange> findSuraRanges(int suraIndex) {
        // The early break assumes mHifzRanges is ordered by ascending sura. The result keeps the
        // list's order and is empty when the sura has no range.
        ArrayList<HifzRange> hifzPageList = new ArrayList<>(1);
        for (HifzRange hifzRange : mHifzRanges) {
            if (hifzRange.suraIndex == suraIndex)
                hifzPageList.add(hifzRange);
            if (hifzRange.suraIndex > suraIndex)
                break;
        }
        return hifzPageList;
    }

    public static void addSura(final Context context, int suraIndex) {
        // Adds every page QData lists for the sura as one range, merged with any ranges already
        // stored for that sura.
        addPages(context, suraIndex, QData.getSuraPageList(suraIndex));
    }

    public static void addPages(final Context context, int suraIndex, int[] pageList) {
        // pageList must be non-empty and consecutive, since only its first element and its length
        // are used. Stored ranges of the same sura that overlap or touch the new pages are folded
        // into one range whose revs is their sum.
        if (App.userData == null)
            return;
        final DatabaseReference hifz = App.userData.child("hifz");
        hifz.keepSynced(true);
        int startPageIndex = pageList[0], lastPageIndex = startPageIndex + pageList.length - 1;
        int mergedPrevHifzRevisions = 0;
        ArrayList<Integer> startRangeIndexList = new ArrayList<>(1);
        // Scanning starts one page before and ends one page after, so ranges that merely touch the
        // new pages are merged too. Example: a stored 3-page range at page 10 with 4 revs, plus
        // new pages 13 and 14. Page 12 finds that range, the start moves to 10, revs becomes 4 and
        // the scan jumps to 13. Page 13 is uncovered, and with no later range in the sura the loop
        // stops, giving one 5-page range keyed at page 10.
        for (int pageIndex = startPageIndex - 1; pageIndex <= lastPageIndex + 1; ) {
            HifzRange hifzRange = findHifzRange(suraIndex, pageIndex);
            if (hifzRange.pagesCount > 0) {
                if (startPageIndex > hifzRange.startPageIndex)
                    startPageIndex = hifzRange.startPageIndex;
                if (lastPageIndex < hifzRange.lastPageIndex())
                    lastPageIndex = hifzRange.lastPageIndex();
                mergedPrevHifzRevisions += hifzRange.revs;
                // Jumping past the found range avoids counting it twice. Because the loop bound
                // reads the updated lastPageIndex, a merged range also extends the scan.
                pageIndex = hifzRange.lastPageIndex() + 1;
                // This runs after startPageIndex may have moved, so the range that now defines the
                // merged start is kept: its key is reused and overwritten below. Every other
                // merged range's key is queued for deletion.
                if (hifzRange.startPageIndex != startPageIndex) {
                    startRangeIndexList.add(hifzRange.startPageIndex);
                }
            } else {
                // An uncovered page jumps straight to the next stored range of the same sura,
                // which the loop condition rejects if it starts beyond lastPageIndex + 1. With no
                // such range, the scan ends.
                if (hifzRange.nextRangeStartPageIndex != -1 &&
                        hifzRange.nextRangeSuraIndex == suraIndex) {
                    pageIndex = hifzRange.nextRangeStartPageIndex;
                } else
                    break;
            }
        }

        // Delete hifz ranges in the range
        Map<String, Object> updateHifzChildren = new HashMap<>();
        for (int rangeStartPageIndex : startRangeIndexList) {
            String rangeKey = String.format(Locale.ENGLISH, "%03d%03d", rangeStartPageIndex, suraIndex);
            updateHifzChildren.put(rangeKey, null);
        }
        // Add new hifz range
        final String rangeKey = String.format(Locale.ENGLISH, "%03d%03d", startPageIndex, suraIndex);
        // The merged range goes out as child paths in the same updateChildren call as the
        // deletions.
        updateHifzChildren.put(rangeKey + "/pages", lastPageIndex - startPageIndex + 1);
        updateHifzChildren.put(rangeKey + "/revs", mergedPrevHifzRevisions); // Copy from merged ranges
        // ts is set seven days back, so a newly added range shows last_review 7 and lands in the
        // good band (7 to 13 days) rather than strong.
        updateHifzChildren.put(rangeKey + "/ts", System.currentTimeMillis() - (86400000L * 7)); // 1 week old

        // Reloads only when an add or change event arrives for the merged key, then detaches;
        // events for other keys leave the listener attached.
        hifz.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                callBack(snapshot, "onChildAdded");
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                callBack(snapshot, "onChildChanged");
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            void callBack(DataSnapshot snapshot, String methodName) {
                Log.d("HifzData.addPages", methodName + "(" + snapshot.getKey() + ") invoked");
                if (snapshot.getKey().equals(rangeKey)) {
                    reloadData(context, R.string.added_hifz_page);
                    hifz.removeEventListener(this);
                }
            }
        });

        hifz.updateChildren(updateHifzChildren);
    }

    private static void sqlAddPages(Context context, int suraIndex, int[] pageList, long dateReviewed, int revs) {
        // Writes one row per page, each with the same review time and revs, through its own helper
        // instance that is closed afterwards. Page and sura are stored as zero-based index
        // strings.
        UserDataDB userDataDB = new UserDataDB(context);
        SQLiteDatabase db = userDataDB.getWritableDatabase();
        for (int pageIndex : pageList) {
            ContentValues values = new ContentValues(3);
            values.put("page", String.valueOf(pageIndex));
            values.put("sura", String.valueOf(suraIndex));
            values.put("dateReviewed", dateReviewed);
            values.put("revs", revs);
            db.insert("hifz", null, values);
        }
        db.close();
        userDataDB.close();
    }

    public static void reloadData(final Context context, final int toast_txt) {
        // Both refreshes start only after QData.getData succeeds, and each issues its own Firebase
        // read. A toast_txt of 0 means no toast is shown.
        QData.getData(context, new QData.IGetDataCallback<QData.Data>() {
            @Override
            public void onSuccess(QData.Data data) {
                updateSearchDataItems(context, toast_txt);
                updateListViewDataItems(context);
            }
        });
    }

    private static void updateListViewDataItems(final Context context) {
        // Reads ordered by ts for the list UI. On failure the list is emptied, so receivers of
        // "update-hifz-list-data" never see stale rows.
        getListViewDataItems(context, true, new App.IAsyncResult<List<HashMap<String, String>>>() {
            @Override
            public void onSuccess(List<HashMap<String, String>> result) {
                mListViewDataItems.clear();
                for (HashMap<String, String> row : result)
                    mListViewDataItems.add(row);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-hifz-list-data"));
            }

            @Override
            public void onFailure(int resId) {

                mListViewDataItems.clear();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-hifz-list-data"));
            }
        });
    }

    private static void updateSearchDataItems(final Context context, final int toast_txt) {
        // Rebuilds the lookup cache, read without orderByChild, and its parsed HifzRange copies
        // together. The broadcast and optional toast follow the rebuild.
        getListViewDataItems(context, false, new App.IAsyncResult<List<HashMap<String, String>>>() {
            @Override
            public void onSuccess(List<HashMap<String, String>> result) {
                mCachedHifzRanges.clear();
                mHifzRanges.clear();
                for (HashMap<String, String> row : result) {
                    mCachedHifzRanges.add(row);
                    // Rows keep one-based sura_num and start_page, so one is subtracted to get the
                    // indices HifzRange uses.
                    HifzRange hifzRange = new HifzRange(
                            Integer.valueOf(row.get("sura_num")) - 1,
                            Integer.valueOf(row.get("start_page")) - 1,
                            Integer.valueOf(row.get("pages_count"))
                    );
                    hifzRange.age = Integer.valueOf(row.get("last_review"));
                    hifzRange.revs = Integer.valueOf(row.get("revs"));
                    mHifzRanges.add(hifzRange);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-hifz-data"));

                if (toast_txt != 0) {
                    Toast.makeText(context, toast_txt, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int resId) {

                mCachedHifzRanges.clear();
                mHifzRanges.clear();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-hifz-data"));
            }
        });
    }

    /**
     * @param orderByReview Order the hifz ranges by their review time stamp
     */
    public static void getListViewDataItems(final Context context, final boolean orderByReview, final App.IAsyncResult<List<HashMap<String, String>>> iResult) {
        // The result is filled inside the Firebase callback and delivered through iResult, never
        // returned. A missing user node or a cancelled read reports onFailure(0); an empty hifz
        // node reports success with an empty list.
        final List<HashMap<String, String>> al = new ArrayList<>();
        App.getUserData(new App.IAsyncResult<DatabaseReference>() {
            @Override
            public void onSuccess(DatabaseReference userData) {
                if (userData == null) {
                    iResult.onFailure(0);
                    return;
                }
                Query hifz = userData.child("hifz");
                // Ordering by the ts child puts ranges from least to most recently reviewed among
                // children that have ts.
                if (orderByReview) {
                    hifz = hifz.orderByChild("ts");
                }
                hifz.keepSynced(true);
                // Holds one id per row, in the same order as al; the loop after the read relies on
                // that to pair each row with its verse text.
                final ArrayList<Integer> ayaIDs = new ArrayList<>();
                hifz.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null) {
                            iResult.onSuccess(al);
                            return;
                        }

                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        while (iterator.hasNext()) {
                            DataSnapshot child = iterator.next();
                            HashMap<String, String> map = new HashMap<>();
                            String key = child.getKey();
                            // Characters 0-2 hold the zero-based start page and 3-5 the zero-based
                            // sura, matching the "%03d%03d" writers. A key that is shorter or not
                            // numeric throws here.
                            int startPageIndex = Integer.valueOf(key.substring(0, 3));
                            int suraIndex = Integer.valueOf(key.substring(3, 6));
                            String suraName = String.valueOf(suraIndex + 1);
                            DataSnapshot pagesSnapshot = child.child("pages");
                            // Missing pages, ts and revs values default to 0, 0 and "0". A ts of 0
                            // then yields the number of days since the epoch as last_review.
                            int pages = 0;
                            if (pagesSnapshot != null && pagesSnapshot.getValue() != null) {
                                pages = Integer.valueOf(pagesSnapshot.getValue().toString());
                            }
                            DataSnapshot tsSnapshot = child.child("ts");
                            long ts = 0;
                            if (tsSnapshot != null && tsSnapshot.getValue() != null) {
                                ts = Long.valueOf(tsSnapshot.getValue().toString());
                            }

                            HifzRangeSuraInfo hifzRangeSuraInfo = new HifzRangeSuraInfo(suraIndex, startPageIndex, pages);

                            map.put("pages_count", String.valueOf(pages));
                            DataSnapshot revsSnapshot = child.child("revs");
                            String revs = "0";
                            if (revsSnapshot != null && revsSnapshot.getValue() != null) {
                                revs = revsSnapshot.getValue().toString();
                            }
                            map.put("revs", revs);
                            map.put("start_page", String.valueOf(startPageIndex + 1));
                            map.put("page_num", "");
                            map.put("sura_num", suraName);
                            map.put("sura_and_page", suraIndex + "," + startPageIndex);
                            map.put("sura_name", QData.getSuraName(context, suraName));
                            String daysInterval = daysInterval(ts);
                            map.put("last_review", daysInterval);
                            // Ranges with 0 revs are labelled "new" in last_review_ex; others
                            // carry the same day count as last_review.
                            if (Integer.valueOf(revs) == 0) {
                                map.put("last_review_ex", "new");
                            } else
                                map.put("last_review_ex", daysInterval);
                            // location on hifz bar [startPrecent, pagesPercent, last_review]
                            map.put("hifz_location", String.valueOf(hifzRangeSuraInfo.startPrecent) + ',' + String.valueOf(hifzRangeSuraInfo.pagesPercent) + ',' + map.get("last_review"));
                            map.put("time_stamp", String.valueOf(ts));
                            ayaIDs.add(QData.toAbsId(QData.pageStartAyaIndex(startPageIndex, suraIndex)));
                            al.add(map);
                        }
                        // Verse texts are fetched in one batch after every row is built, then
                        // looked up by each row's id.
                        SparseArray<String> ayaText = QData.getAyaText(context, ayaIDs);
                        for (int i = 0; i < al.size(); ++i) {
                            HashMap<String, String> map = al.get(i);
                            map.put("aya_text", ayaText.get(ayaIDs.get(i)));
                        }

                        iResult.onSuccess(al);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(BookmarkList.class.getName(), databaseError.toString());
                        iResult.onFailure(0);
                    }
                });

            }

            @Override
            public void onFailure(int resId) {
                iResult.onFailure(0);
            }
        });
    }

    public static void saveFirebaseData2SQL(Context context) {
        // Empties the local table before reinserting, so it becomes a per-page copy of
        // mCachedHifzRanges, only as current as the last reload. With an empty cache the table is
        // simply cleared.
        UserDataDB userDataDB = new UserDataDB(context);
        SQLiteDatabase db = userDataDB.getWritableDatabase();
        db.execSQL("delete from hifz");
        db.close();
        userDataDB.close();
        for (HashMap<String, String> hifzRow : mCachedHifzRanges) {
            int suraIndex = Integer.valueOf(hifzRow.get("sura_num")) - 1;
            int startPageIndex = Integer.valueOf(hifzRow.get("start_page")) - 1;
            int pagesCount = Integer.valueOf(hifzRow.get("pages_count"));
            int revs = Integer.valueOf(hifzRow.get("revs"));
            long ts = Long.valueOf(hifzRow.get("time_stamp"));
            int[] pageList = new int[pagesCount];
            for (int i = 0; i < pagesCount; ++i) {
                pageList[i] = startPageIndex + i;
            }
            sqlAddPages(context, suraIndex, pageList, ts, revs);
        }
    }

    public static void migrateSQL2Firebase(final Context context) {
        // Replaces the whole Firebase hifz node with the ranges regrouped from the local table,
        // keeping each range's stored ts and revs.
        if (App.userData == null)
            return;
        // The deletion of "/hifz" is sent before the writes; issuing it afterwards would wipe the
        // restored children.
        Map<String, Object> removeHifzChildren = new HashMap<>();
        removeHifzChildren.put("/hifz", null);
        App.userData.updateChildren(removeHifzChildren);
        List<HashMap<String, String>> hifzRanges = sqlGetListViewDataItems(context, false);
        Map<String, Object> updateHifzChildren = new HashMap<>();
        for (HashMap<String, String> hifzRow : hifzRanges) {
            final int suraIndex = Integer.valueOf(hifzRow.get("sura_num")) - 1;
            final int startPageIndex = Integer.valueOf(hifzRow.get("start_page")) - 1;
            final int pagesCount = Integer.valueOf(hifzRow.get("pages_count"));
            final long ts = Long.valueOf(hifzRow.get("time_stamp"));
            final int revs = Integer.valueOf(hifzRow.get("revs"));
            final String rangeKey = String.format(Locale.ENGLISH, "%03d%03d", startPageIndex, suraIndex);
            updateHifzChildren.put("/hifz/" + rangeKey + "/pages", pagesCount);
            updateHifzChildren.put("/hifz/" + rangeKey + "/ts", ts);
            updateHifzChildren.put("/hifz/" + rangeKey + "/revs", revs);
        }
        App.userData.updateChildren(updateHifzChildren);

        // Instead of a listener, the reload waits a fixed 500 ms after the writes are issued; the
        // Handler posts to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadData(context, R.string.backup_restored_successfully);
            }
        }, 500);
    }

    private static List<HashMap<String, String>> sqlGetListViewDataItems(final Context context, final boolean sortByDateReviewed) {
        // Rows come ordered by page then sura, with review date first when requested, and
        // consecutive pages of one sura join into a single range map. For example, rows (sura 2,
        // page 10), (2, 11) and (2, 12) give start_page 11 and pages_count 3. revs, time_stamp and
        // last_review come from each group's first row.
        List<HashMap<String, String>> list = new ArrayList<>();
        UserDataDB userDataDB = new UserDataDB(context);
        SQLiteDatabase db = userDataDB.getReadableDatabase();
        Cursor cursor = db.query("hifz", new String[]{"dateReviewed", "sura", "page", "revs"}, null, null, null, null,
                (sortByDateReviewed ? "dateReviewed," : "") + "page" + "," + "sura");
        if (cursor.moveToFirst()) {
            int lastSuraIndex = -1, lastPageIndex = -1, pagesCount = 0;
            HashMap<String, String> lastHashMap = null;
            while (true) {
                int suraIndex = cursor.getInt(1), pageIndex = cursor.getInt(2), revs = cursor.getInt(3);
                // A row continues the group only when its page equals the group start plus the
                // current count and the sura matches; any other row closes the group and starts a
                // new one.
                if (lastHashMap != null && pageIndex == lastPageIndex + pagesCount && lastSuraIndex == suraIndex) {
                    lastHashMap.put("pages_count", String.valueOf(++pagesCount));
                } else {
                    if (lastHashMap != null) {
                        // hifz_location needs the final page count, so it is added only when the
                        // group closes.
                        HifzRangeSuraInfo hifzRangeSuraInfo = new HifzRangeSuraInfo(lastSuraIndex, Integer.valueOf(lastHashMap.get("start_page")) - 1, pagesCount);
                        lastHashMap.put("hifz_location", String.valueOf(hifzRangeSuraInfo.startPrecent) + ',' + String.valueOf(hifzRangeSuraInfo.pagesPercent) + ',' + lastHashMap.get("last_review"));
                        list.add(lastHashMap);
                    }
                    pagesCount = 1;
                    lastHashMap = new HashMap<>();
                    lastPageIndex = pageIndex;
                    lastSuraIndex = suraIndex;
                    lastHashMap.put("pages_count", String.valueOf(pagesCount));
                    lastHashMap.put("start_page", String.valueOf(lastPageIndex + 1));
                    lastHashMap.put("page_num", "");
                    lastHashMap.put("revs", String.valueOf(revs));
                    String suraName = String.valueOf(lastSuraIndex + 1);
                    lastHashMap.put("sura_num", suraName);
                    lastHashMap.put("sura_and_page", lastSuraIndex + "," + lastPageIndex);
                    lastHashMap.put("sura_name", QData.getSuraName(context, suraName));
                    lastHashMap.put("time_stamp", String.valueOf(cursor.getLong(0)));
                    lastHashMap.put("last_review", daysInterval(cursor.getLong(0)));

                }
                // The last group is closed here because no later row will trigger the flush above.
                if (!cursor.moveToNext()) {
                    if (lastHashMap != null) {
                        HifzRangeSuraInfo hifzRangeSuraInfo = new HifzRangeSuraInfo(Integer.valueOf(lastHashMap.get("sura_num")) - 1, Integer.valueOf(lastHashMap.get("start_page")) - 1, Integer.valueOf(lastHashMap.get("pages_count")));
                        lastHashMap.put("hifz_location", String.valueOf(hifzRangeSuraInfo.startPrecent) + ',' + String.valueOf(hifzRangeSuraInfo.pagesPercent) + ',' + lastHashMap.get("last_review"));
                        list.add(lastHashMap);
                    }
                    break;
                }
            }
        }
        cursor.close();
        db.close();
        userDataDB.close();
        return list;
    }

    private static String daysInterval(long milliseconds) {
        // Whole days since the timestamp, truncated: 36 hours gives "1", and a future timestamp
        // gives 0 or a negative count.
        return String.valueOf((System.currentTimeMillis() - milliseconds) / 86400000);
    }

    public static String daysInterval(Context context, long milliseconds) {
        // A non-positive timestamp means the range was never reviewed; otherwise 0 days reads as
        // today and larger counts as "since n days".
        if (milliseconds > 0) {
            long days = Long.valueOf(daysInterval(milliseconds));
            if (days == 0L) {
                return context.getString(R.string.today);
            }
            return context.getString(R.string.since_n_days, days);
        }
        return context.getString(R.string.not_started);
    }

    public static void promptHifzUpdate(Context context, int suraIndex, int pageIndex) {
        // If no range covers the page, the dialog receives a zero-page range built from the given
        // indices.
        promptHifzUpdate(context, findHifzRange(suraIndex, pageIndex));
    }

    public static void promptHifzUpdate(final Context context, final HifzRange hifzRange) {
        // The first item marks the range reviewed through promote. The second swaps the dialog's
        // items for a single confirmation item, and only choosing it deletes the range.
        final AppDialog dlg = new AppDialog(context);
        dlg.setTitle(hifzRange.toString(context));
        dlg.setItems(new String[]{context.getString(R.string.mark_reviewed), context.getString(R.string.remove_from_hifz)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        // Mark as reviewed
                        dialogInterface.dismiss();
                        hifzRange.promote(context);
                        break;
                    case 1: // Remove from hifz
                        dlg.setItems(new String[]{context.getString(R.string.confirm_delete_hifz)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    dialogInterface.dismiss();
                                    hifzRange.delete(context);
                                }
                            }
                        });
                        break;
                }
            }
        });
        dlg.setNegativeButton(R.string.cancel);
        dlg.show();
    }

    public static int HifzAgeResource(int age) {
        // Same 7 and 14 day thresholds as getAgeColor, but returns background colour resources,
        // e.g. age 7 gives bg_good_hifz.
        if (age < 7)
            return R.color.bg_strong_hifz;
        else if (age < 14)
            return R.color.bg_good_hifz;
        else
            return R.color.bg_weak_hifz;
    }
}
