/*
 * Holds process-wide static state and helpers shared by the activities: the page-image folder
 * picked from the screen size, the Firebase database root, the current user and that user's data
 * node. onCreate runs initFirebase and then detectPagesFolder. initFirebase registers an auth
 * listener that keeps firebaseUser, userData and firebaseConnected in step with sign-in changes,
 * and it signs in anonymously when there is no user. Google sign-in results go through
 * handleAuthActivityResult and then firebaseSignIn, which copies an anonymous user's data into the
 * signed-in account. getUserData, checkLogin, recordPageReadingActivity and the locale helpers all
 * read these statics.
 */
package com.dravevel.quran;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dravevel.quran.ui.AppDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides public static data shared by all Activities
 * Warning: don't capture Activity references in static variables,
 * ... so to avoid memory leaks / activities persist if they were navigated-away
 */
public class App extends Application {

    /**
     * Starts at a default and is overwritten in onCreate by detectPagesFolder; it names a folder
     * under the app's external files directory.
     */
    public static String pagesFolder = "qpages_800";
    /**
     * Assigned once in initFirebase and read by other classes, so it is only usable after
     * App.onCreate has run.
     */
    public static FirebaseAuth firebaseAuth;
    /**
     * Refreshed by the auth listener on every sign-in change, so it can be anonymous, a
     * Google-linked user, or null.
     */
    public static FirebaseUser firebaseUser;
    public static DatabaseReference databaseReference;
    /**
     * Points at data/<uid> for the current user, including an anonymous one, and is null after
     * sign-out; checkLogin and recordPageReadingActivity treat null as not signed in.
     */
    public static DatabaseReference userData;
    /**
     * Becomes true on the first auth-listener callback and is never set back to false here;
     * getUserData keeps polling until it is true.
     */
    public static Boolean firebaseConnected = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // on platforms without built-in multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // this also does a "setPersistenceEnabled(true)"
        initFirebase();
        detectPagesFolder();
    }

    void initFirebase() {
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Persistence has to be enabled before the database instance is used in any other way, so
        // it is set right after getInstance and before getReference.
        mFirebaseDatabase.setPersistenceEnabled(true);
        databaseReference = mFirebaseDatabase.getReference();

        firebaseAuth = FirebaseAuth.getInstance();
        // Firebase calls this listener once on registration with the current state and again on
        // each sign-in or sign-out, so every static below follows the latest user.
        firebaseAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                firebaseConnected = true;
                firebaseUser = auth.getCurrentUser();
                if (firebaseUser == null) {
                    Log.d("Auth:", "User Logged Out");
                    // Clearing userData on sign-out makes checkLogin show its login dialog and
                    // makes recordPageReadingActivity return false.
                    userData = null;
                } else {
                    if (firebaseUser.isAnonymous()) {
                        Log.d("Auth:", "Anonymous user logged in");
                    } else {
                        Log.d("Auth:", "Logged User Email=" + firebaseUser.getEmail());
                    }
                    // Anonymous users also get their own node, so their bookmarks and progress are
                    // stored before Google sign-in and can be merged afterwards by firebaseSignIn.
                    userData = databaseReference.child("data/" + firebaseUser.getUid());
                }

            }
        });

        // This synchronous read decides whether an anonymous sign-in is needed; when that sign-in
        // finishes, the listener above fills in firebaseUser and userData.
        firebaseUser = firebaseAuth.getCurrentUser();
        if (firebaseUser == null) {
            // No user yet: sign in anonymously.
            firebaseAuth.signInAnonymously();
        }
    }

    void detectPagesFolder() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Context context = getApplicationContext();
        int width, height;

        // Values 1 and 3 are 90 and 270 degree rotations, where the display reports its rotated
        // size; swapping the two gives the portrait width, for example a 1920x1080 landscape
        // report becomes width 1080 and height 1920.
        int orientation = display.getOrientation();
        if (orientation != 1 && orientation != 3) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            // rotated by 90 or 270 degrees
            width = display.getHeight();
            height = display.getWidth();
        }
        // Width 1000 fails "< 1000" and gives qpages_1080; for example 720 gives qpages_800 and
        // 1440 gives qpages_1260.
        if (width <= 600) pagesFolder = "qpages_600";
        else if (width < 1000) pagesFolder = "qpages_800";
        else if (width <= 1200) pagesFolder = "qpages_1080";
        else pagesFolder = "qpages_1260";

        // If no folder exists for the width, the same thresholds are applied to the height, so
        // 1080x1920 moves from qpages_1080 to qpages_1260; the fallback folder is not checked for
        // existence.
        File file = new File(context.getExternalFilesDir(null), pagesFolder);
        if (!file.exists()) {
            // No pages downloaded for the width: choose the folder by the height instead
            if (height <= 600) pagesFolder = "qpages_600";
            else if (height < 1000) pagesFolder = "qpages_800";
            else if (height <= 1200) pagesFolder = "qpages_1080";
            else pagesFolder = "qpages_1260";
        }
    }

    /**
     * Index 1 shares the iOS store link and any other choice shares the Android store link,
     * through a chooser so the user picks the target app.
     */
    public static void promptShareApp(final Context activityContext) {
        AppDialog dialog = new AppDialog(activityContext);
        dialog.setTitle(activityContext.getString(R.string.select_target_users));
        String options[] = { activityContext.getString(R.string.android_users), activityContext.getString(R.string.ios_users) };
        dialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                if (which == 1) {
                    // iPhone/iPod/iPad users
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://itunes.apple.com/us/app/quran-hafiz/id1384358953?ls=1&mt=8");
                }
                else {
                    // Android users
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.dravevel.quran");
                }
                activityContext.startActivity(Intent.createChooser(shareIntent, activityContext.getString(R.string.share_this_app)));
            }
        });
        dialog.setNegativeButton();
        dialog.show();
    }

    /**
     * A process-wide cache of the chosen language code. The flag makes sure the language prompt is
     * shown at most once per process, even when several activities call setLocale before anything
     * is saved.
     */
    static String prefLocale = null;
    static boolean prefLocalePrompted = false;
    /**
     * Index 0 stores "ar" and anything else stores "en". The choice is saved under
     * "displayLanguage", applied, and then the activity is recreated so its views inflate again
     * with the new resources.
     */
    public static void promptLocale(final Activity activity) {
        String options[] = { activity.getString(R.string.arabic), activity.getString(R.string.english) };
        AppDialog appDialog = new AppDialog(activity);
        appDialog.setTitle("Select Display Language");
        appDialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                prefLocale = index == 0 ? "ar" : "en";
                activity.getPreferences(Context.MODE_PRIVATE).edit().putString("displayLanguage", prefLocale).apply();
                setLocale(activity);
                activity.recreate();
            }
        });
        appDialog.setNegativeButton();
        appDialog.show();
    }

    // Applies the saved display language; asks for it once if none is saved yet
    public static void setLocale(Activity activity) {
        // The cached value is used first and preferences are read only while it is null. With
        // nothing saved, it prompts once and returns without changing the configuration.
        if (prefLocale == null) {
            prefLocale = activity.getPreferences(Context.MODE_PRIVATE).getString("displayLanguage", null);
            if (prefLocale == null) {
                if (!prefLocalePrompted) {
                    prefLocalePrompted = true;
                    promptLocale(activity);
                }
                return;
            }
        }
        Resources res = activity.getResources();
        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        // Changing the resources' live configuration affects later resource lookups only; views
        // that already exist keep their text, which is why promptLocale recreates the activity.
        conf.locale = new Locale(prefLocale);
        res.updateConfiguration(conf, null);
    }

    public interface IAsyncResult<T> {
        void onSuccess(T t);
        void onFailure(int result);
    }

    public interface IBooleanResult {
        void onResult(Boolean result);
    }

    /**
     * Returns userData at once after the auth listener has fired, and that value can be null when
     * signed out. Otherwise it posts itself again every 300 ms, with no retry limit. The
     * no-argument Handler binds to the calling thread's Looper, so the caller needs one, such as
     * the main thread.
     */
    public static void getUserData(final IAsyncResult<DatabaseReference> getter) {
        // Is the user already signed in? check
        if (firebaseConnected)
            getter.onSuccess(userData);
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUserData(getter);
                }
            }, 300);
        }
    }

    /**
     * Turns a Google sign-in result into a Firebase sign-in. When the current user is anonymous,
     * that user's data is read once and passed on so it can be merged into the signed-in account,
     * and it is removed once merged.
     */
    public void handleAuthActivityResult(final Intent data) {
        // A null result is reported with INTERNAL_ERROR; a failed result is reported with its own
        // status code.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result == null || !result.isSuccess()) {
            Toast.makeText(App.this, getString(R.string.sign_in_failed, result == null ? CommonStatusCodes.INTERNAL_ERROR : result.getStatus().getStatusCode()), Toast.LENGTH_SHORT).show();
            return;
        }
        final GoogleSignInAccount account = result.getSignInAccount();
        if (account == null)
            return;
        // The anonymous node reference is captured before anything else, because the auth listener
        // replaces App.userData once the Google user signs in. The data is read once and passed
        // on, and sign-in still goes ahead without it if the read is cancelled.
        if (firebaseUser != null && firebaseUser.isAnonymous()) {
            final DatabaseReference anonymousUserData = App.userData;
            firebaseUser.delete();
            anonymousUserData.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot anonymousDataSnapshot) {
                    firebaseSignIn(account, anonymousDataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // sign-in the new user without the anonymous data.
                    firebaseSignIn(account, null);
                }
            });
        } else {
            firebaseSignIn(account, null);
        }
    }

    /**
     * Builds a Firebase credential from the Google ID token. On success it reads the new account's
     * data once and, for each of five children, copies the anonymous value only where the account
     * has none, so existing account data is kept. The anonymous subtree is cleared after the
     * copies are issued.
     */
    private void firebaseSignIn(final GoogleSignInAccount account, final DataSnapshot anonymousDataSnapshot) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(App.this, App.this.getString(R.string.sign_in_failed, CommonStatusCodes.ERROR), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (anonymousDataSnapshot != null) {
                    App.userData.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // For example, an account that already has "hifz" but no "aya_marks"
                            // gets only aya_marks copied across, and its hifz stays unchanged.
                            String child_list[] = new String[]{ "activity", "aya_marks", "hifz", "page_marks", "full_reading" };
                            for (String child: child_list)
                                if (!snapshot.child(child).exists())
                                    App.userData.child(child).setValue(anonymousDataSnapshot.child(child).getValue());
                            // The anonymous subtree, data/<uid>, is removed only once it is merged.
                            databaseReference.child("data/" + anonymousDataSnapshot.getKey()).setValue(null);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
                // The success toast does not wait for the data merge, because that merge runs in
                // its own asynchronous read.
                Toast.makeText(App.this, App.this.getString(R.string.signed_in_as, account.getEmail()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as the three-argument overload, using the default sign-in request message.
     */
    public static boolean checkLogin(final Activity activity, final int loginResultCode) {
        return checkLogin(activity, loginResultCode, R.string.sign_in_request);
    }

    /**
     * Returns true whenever userData is set, and that includes anonymous users. Otherwise it shows
     * a dialog and returns false at once; choosing login starts Google sign-in, and the result
     * reaches the activity's onActivityResult with loginResultCode.
     */
    public static boolean checkLogin(final Activity activity, final int loginResultCode, int messageResourceId) {
        if (App.userData == null) {
            AppDialog dlg = new AppDialog(activity);
            dlg.setTitle(R.string.login_required_title);
            dlg.setMessage(messageResourceId);
            dlg.setNegativeButton();
            dlg.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(HomeActivity.googleApiClient);
                    activity.startActivityForResult(signInIntent, loginResultCode);
                }
            });
            dlg.show();
            return false;
        }
        return true;
    }

    /**
     * Adds pages_count to activity/<yyyy-MM-dd>/pages for the device's current local date, using
     * English digits so the key does not depend on the locale. Returning true only means the
     * transaction was started.
     */
    public static boolean recordPageReadingActivity(final int pages_count) {
        if (App.userData == null)
            return false;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String date_text = simpleDateFormat.format(new Date());
        DatabaseReference dbRef = App.userData.child("/activity/" + date_text + "/pages");
        dbRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reads null when the day has no count yet, so the first call writes pages_count
                // itself; for example, 3 stored plus 2 gives 5.
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    mutableData.setValue(pages_count);
                } else {
                    mutableData.setValue(currentValue + pages_count);
                }

                // Firebase may run doTransaction more than once, first against the cached value
                // and again on conflict, so it only computes the new value from mutableData.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // Transaction completed
            }
        });
        return true;
    }
}
