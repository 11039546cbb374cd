/*
 * Keeps a user's page bookmarks and reading-progress counters in the Firebase tree under
 * App.userData, and caches the bookmark list in memory as display-ready maps. Adding or removing a
 * bookmark writes to the page_marks node, then reloads the cache and sends a local
 * "update-bookmark" broadcast so views can refresh. Reading progress lives in the full_reading
 * node and is changed through transactions. Page-reading counts are passed to
 * App.recordPageReadingActivity only after a transaction commits. When App.userData is null, most
 * calls report failure or false at once; addBookmark and removeBookmark return without calling
 * back.
 */
package com.dravevel.quran.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dravevel.quran.App;
import com.dravevel.quran.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BookmarkList {
    /**
     * Cached bookmarks, one map per page, in the order getPages received them. Each map has the
     * keys id, page_num, page_index, date_created, sura_num, sura_name and aya_text.
     */
    public static List<HashMap<String, String>> mPages = new ArrayList<>();
    /**
     * Set only after a successful fetch. While it is true, getPages answers from the cache unless
     * a reload is forced.
     */
    private static boolean bPagesLoaded = false;

    /**
     * Checks the database rather than the cache to decide between removing and adding. The
     * callback's value then reflects the page's bookmark state after the attempt.
     */
    public static void toggleBookmark(final Context context, final int pageIndex,
                                      final App.IBooleanResult iResult) {
        if (App.userData == null) {
            iResult.onResult(false);
            return;
        }

        hasPageMark(pageIndex, new App.IBooleanResult() {
            @Override
            public void onResult(Boolean ret) {
                if (ret) {
                    removeBookmark(context, pageIndex, iResult);
                } else {
                    addBookmark(context, pageIndex, iResult);
                }
            }
        });
    }

    public static void addBookmark(final Context context, final int pageIndex,
                                   final App.IBooleanResult iResult) {
        if (App.userData == null) {
            return;
        }

        String path = "page_marks/" + String.valueOf(pageIndex);
        DatabaseReference pageMarkRef = App.userData.child(path);
        // The stored value is the negated time, so ordering by value puts the newest first. For
        // example, marks made at times 1000 and 2000 store -1000 and -2000, and -2000 sorts first.
        pageMarkRef.setValue(-(new Date()).getTime()).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Reports true when the write succeeded, meaning the page is now
                        // bookmarked.
                        iResult.onResult(task.isSuccessful());
                        reloadData(context);
                    }
                });
    }

    public static void removeBookmark(final Context context, final int pageIndex,
                                      final App.IBooleanResult iResult) {
        if (App.userData == null) {
            return;
        }

        String index = String.valueOf(pageIndex);
        DatabaseReference pageMarkRef = App.userData.child("page_marks/" + index);
        // Writing null deletes the node.
        pageMarkRef.setValue(null).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The value is inverted so it means "still bookmarked". A successful removal
                // reports false, and a failed one reports true.
                iResult.onResult(!task.isSuccessful());
                reloadData(context);
            }
        });
    }

    public static void reloadData(final Context context) {
        // Forces a fresh fetch. The broadcast goes out whether the fetch succeeded or not.
        BookmarkList.getPages(context, true, new App.IBooleanResult() {
            @Override
            public void onResult(Boolean b) {
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("update-bookmark"));
            }
        });
    }

    // Does bookmarks have page_index
    public static boolean hasPageMarkSync(int pageIndex) {
        // Reads only the in-memory cache. It can therefore be called synchronously, but it only
        // reflects the last getPages fetch.
        if (mPages == null)
            return false;

        for (HashMap<String, String> page: mPages) {
            if (Integer.valueOf(page.get("page_index")) == pageIndex)
                return true;
        }
        return false;
    }

    // Does bookmarks have page_index
    public static void hasPageMark(int pageIndex, final App.IBooleanResult result) {
        // Queries the single node for the page once. The node existing means bookmarked, and a
        // cancelled query counts as not bookmarked.
        if (App.userData == null) {
            result.onResult(false);
            return;
        }

        String index = String.valueOf(pageIndex);
        DatabaseReference ref = App.userData.child("page_marks/" + index);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result.onResult(dataSnapshot.exists());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(BookmarkList.class.getName(), databaseError.toString());
                result.onResult(false);
            }
        });
    }

    // Fetch data records into mPages
    public static void getPages(final Context context, boolean forceReload,
                                final App.IBooleanResult result) {
        if (BookmarkList.bPagesLoaded && !forceReload) {
            result.onResult(true);
            return;
        }

        // Without user data the cache is cleared, so stale bookmarks from an earlier user are not
        // shown.
        if (App.userData == null) {
            mPages.clear();
            result.onResult(false);
            return;
        }

        // The fetch runs only after QData.getData succeeds, because the map building below uses
        // QData.mData.pagesInfo.
        QData.getData(context, new QData.IGetDataCallback<QData.Data>() {
            @Override
            public void onSuccess(final QData.Data data) {
                DatabaseReference pageMarkRef = App.userData.child("page_marks");
                // Ordered by the negated timestamps, so the children come back newest first, and
                // mPages keeps that order.
                pageMarkRef.orderByValue().addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        BookmarkList.mPages.clear();

                        ArrayList<Integer> ids = new ArrayList<>();
                        // The first pass collects the absolute id of each page's first aya.
                        // getAyaText can then fetch all the texts in one call, and the second pass
                        // looks them up.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String pageIndex = snapshot.getKey();
                            QData.AyaInfo aya = QData.getPageFirstAyaInfo(Integer.parseInt(pageIndex));
                            ids.add(QData.toAbsId(aya));
                        }
                        final SparseArray<String> ayaTexts = QData.getAyaText(context, ids);

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String pageIndex = snapshot.getKey();
                            int page = Integer.parseInt(pageIndex);
                            QData.PageInfo pageInfo = QData.mData.pagesInfo.get(page);
                            // Keys with no page info are skipped and never reach the cache.
                            if (pageInfo == null) {
                                continue;
                            }

                            HashMap<String, String> pageMap = new HashMap<>();
                            // id and page_num are 1-based, while page_index keeps the 0-based key
                            // that hasPageMarkSync compares against.
                            pageMap.put("id", String.valueOf(page + 1));
                            pageMap.put("page_num", context.getString(R.string.page_no, page + 1));
                            pageMap.put("page_index", String.valueOf(page));
                            // This holds the stored negated timestamp as text.
                            pageMap.put("date_created", snapshot.getValue().toString());

                            QData.AyaInfo firstAya = QData.getPageFirstAyaInfo(page);
                            pageMap.put("sura_num", String.valueOf(firstAya.sura + 1));

                            pageMap.put("sura_name", context.getString(R.string.sura_name,
                                    QData.getSuraName(context, firstAya.sura)));
                            pageMap.put("aya_text", ayaTexts.get(QData.toAbsId(firstAya)));

                            BookmarkList.mPages.add(pageMap);
                        }
                        // Loaded only once the pages are in.
                        BookmarkList.bPagesLoaded = true;
                        result.onResult(true);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(BookmarkList.class.getName(), databaseError.toString());
                        result.onResult(false);
                    }
                });
            }
        });
    }

    // Update last read page
    public static boolean updateLastReadPage(int pageIndex) {
        // Convenience overload that discards the result.
        return updateLastReadPage(pageIndex, new App.IBooleanResult() {
            @Override
            public void onResult(Boolean a) { }
        });
    }

    // Update last read page
    public static boolean updateLastReadPage(final int pageIndex, final App.IBooleanResult iResult) {
        if (App.userData == null) {
            iResult.onResult(false);
            return false;
        }

        DatabaseReference ref = App.userData.child("full_reading");
        // keepSynced keeps a local copy of this node in sync, which the transactions below read
        // from.
        ref.keepSynced(true);
        ref.runTransaction(new Transaction.Handler() {
            // Recorded once the transaction is committed, as the database may run it more than once.
            int pagesRead = 0;
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer lastPageIndex = mutableData.child("last_stop").getValue(Integer.class);
                // This is reset on every run because the transaction can run again with newer
                // data.
                pagesRead = 0;
                if (lastPageIndex != null) {
                    // Only forward movement counts. Going from stop 10 to page 15 gives 5 pages
                    // read, while moving back to page 8 gives 0 but still overwrites last_stop.
                    if (lastPageIndex < pageIndex) {
                        pagesRead = pageIndex - lastPageIndex;
                    }
                }

                mutableData.child("last_stop").setValue(pageIndex);
                mutableData.child("last_stop_date").setValue(System.currentTimeMillis());
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (b && pagesRead > 0)
                    App.recordPageReadingActivity(pagesRead);
                // Reports true even if the transaction failed. The method's own return value means
                // only that a transaction was started.
                iResult.onResult(true);
            }
        });
        return true;
    }

    public static class ReadingStopInfo {
        public int pageIndex = 0;
        public long stopDate = 0;
    }

    // Get info of last read page from firebase
    public static boolean getLastReadPageInfo(final App.IAsyncResult<ReadingStopInfo> iResult) {
        if (App.userData == null) {
            iResult.onFailure(0);
            return false;
        }

        DatabaseReference ref = App.userData.child("full_reading");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Fields missing from the snapshot keep their default of 0.
                ReadingStopInfo result = new ReadingStopInfo();
                if (dataSnapshot != null) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        if (child.getKey().equals("last_stop")) {
                            result.pageIndex = child.getValue(Integer.class);
                        }
                        if (child.getKey().equals("last_stop_date")) {
                            result.stopDate = child.getValue(Long.class);
                        }
                    }
                }
                iResult.onSuccess(result);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                iResult.onFailure(0);
            }
        });

        return true;
    }

    // Start new full read stats
    public static void startNewFullReading() {
        // Public wrapper that runs the reset with a callback that ignores its result.
        startNewFullReading(new App.IAsyncResult<Integer>() {
            @Override public void onSuccess(Integer totalCompletions) { }
            @Override public void onFailure(int ernno) { }
        });
    }

    // Start new full read stats
    private static void startNewFullReading(final App.IAsyncResult<Integer> iResult) {
        if (App.userData == null) {
            iResult.onFailure(0);
            return;
        }

        final long curr_time = System.currentTimeMillis();
        DatabaseReference ref = App.userData.child("full_reading");
        ref.runTransaction(new Transaction.Handler() {
            int ret_completed = 0;
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer completed = mutableData.child("completed").getValue(Integer.class);
                // A missing count is treated as 0, the state before any completed reading.
                ret_completed = (completed == null) ? 0 : completed;

                // Resets the stop to page 0 with the current time. first_reading_date is written
                // only while no reading has been completed.
                mutableData.child("last_stop").setValue(0);
                mutableData.child("last_stop_date").setValue(curr_time);
                if (ret_completed == 0) {
                    mutableData.child("first_reading_date").setValue(curr_time);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError == null) {
                    // Reports the completed count read before the reset, which this transaction
                    // does not change.
                    iResult.onSuccess(ret_completed);
                } else {
                    iResult.onFailure(0);
                }
            }
        });
    }

    // Update completed quran stats
    public static void completeFullReading(final App.IAsyncResult<Integer> iResult) {
        if (App.userData == null) {
            iResult.onFailure(0);
            return;
        }
        final DatabaseReference ref = App.userData.child("full_reading");
        ref.keepSynced(true);
        ref.runTransaction(new Transaction.Handler() {
            int new_total = 0;
            // Recorded once the transaction is committed, as the database may run it more than once.
            Integer last_stop = null;
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer completed = mutableData.child("completed").getValue(Integer.class);
                // A missing count becomes 1, and otherwise the count goes up by one, so 3 becomes
                // 4.
                new_total = (completed == null) ? 1 : completed + 1;
                mutableData.child("completed").setValue(new_total);

                // This is read before the clear below so onComplete can count the remaining pages.
                last_stop = mutableData.child("last_stop").getValue(Integer.class);

                mutableData.child("last_stop").setValue(null);
                mutableData.child("last_stop_date").setValue(null);
                mutableData.child("last_completed").setValue(System.currentTimeMillis());

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError == null) {
                    if (last_stop != null) {
                        // Records the pages from the last stop to the end. For example, a last
                        // stop of 600 records 4 pages. Nothing is recorded when there was no stop.
                        App.recordPageReadingActivity(604 - last_stop);
                    }
                    // Reports the new total after the increment.
                    iResult.onSuccess(new_total);
                } else {
                    iResult.onFailure(0);
                }
            }
        });
    }
}
