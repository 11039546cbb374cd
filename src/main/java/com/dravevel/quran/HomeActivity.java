/*
 * Hosts the home screen: a tabbed pager of four list fragments (hifz, sura index, read,
 * bookmarks), the options menu, Google sign-in and Firebase auth wiring, and the bulk download of
 * the 604 page images. Auth changes and local broadcasts from the data classes funnel into
 * invalidateFragments, which pushes an UpdateType to each created fragment. Menu visibility
 * depends on shared state: App.firebaseUser and the static mStopDownloadChecking flag, which
 * downloadPages sets and the delete-downloads action clears. Click handlers further down are
 * public methods taking a View, and they read their sura or page index from the view's tag.
 */
package com.dravevel.quran;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.HifzData;
import com.dravevel.quran.data.QData;
import com.dravevel.quran.ui.AppDialog;
import com.dravevel.quran.ui.QuranSearchDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is also the GoogleApiClient connection-failure listener, which is passed to
 * enableAutoManage in onCreate.
 */
public class HomeActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = HomeActivity.class.getName();

    HomePagerAdapter mPagerAdapter;
    Menu mMenu;
    /**
     * Recomputed in onCreateOptionsMenu from isAllPagesCached; it controls whether the download
     * menu item is visible.
     */
    boolean downloadRequired = true;
    /**
     * Starts as 1, the sura index tab, and is replaced in onCreate by the tab position last saved
     * by onTabSelectedListener.
     */
    int mStartupTab = 1;

    /**
     * Static and public, so other code can reach the client without a reference to this activity;
     * each onCreate replaces it with a newly built client.
     */
    public static GoogleApiClient googleApiClient;

    /**
     * Static, so it outlives this activity instance: once set, isAllPagesCached reports true in
     * any later HomeActivity of the same process.
     */
    static boolean mStopDownloadChecking = false;

    /**
     * Implemented by pager fragments that need to refresh when auth, hifz or bookmark data
     * changes.
     */
    interface IUpdateViewModel {
        void onUpdateViewModel(UpdateType type);
    }

    enum UpdateType {
        UPDATE_AUTH,
        UPDATE_HIFZ,
        UPDATE_BOOKMARKS,
    }

    /**
     * Uses the tag that FragmentPagerAdapter gives its fragments, which for this adapter is the
     * view pager id plus the position. Positions whose fragment has not been created yet return
     * null and are skipped, because null fails the instanceof test.
     */
    void invalidateFragments(UpdateType type)
    {
        for (int i = 0; i < mPagerAdapter.getCount(); ++i) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.quranViewPager + ":" + String.valueOf(i));
            if (frag instanceof IUpdateViewModel) {
                ((IUpdateViewModel)frag).onUpdateViewModel(type);
            }
        }
    }

    /**
     * A single receiver handles both hifz broadcast actions registered in onCreate, and both lead
     * to an UPDATE_HIFZ refresh.
     */
    private BroadcastReceiver onHifzUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"onHifzUpdate.onReceive()");
            invalidateFragments(UpdateType.UPDATE_HIFZ);
        }
    };

    private BroadcastReceiver onBookmarkUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"onBookmarkUpdate.onReceive()");
            invalidateFragments(UpdateType.UPDATE_BOOKMARKS);
        }
    };

    /**
     * Runs on every Firebase sign-in state change, including the anonymous sign-in the logout
     * action performs.
     */
    FirebaseAuth.AuthStateListener mAuthStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            // Assigned first because updateMenuItems below reads App.firebaseUser to choose
            // between the login and logout items.
            App.firebaseUser = firebaseAuth.getCurrentUser();
            BookmarkList.reloadData(HomeActivity.this);
            HifzData.reloadData(HomeActivity.this, 0);
            updateMenuItems();
        }
    };

	TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Saving every selection lets onCreate reopen the tab the user last chose.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			preferences.edit().putInt("homeActiveTab",tab.getPosition()).apply();
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			// Same fragment tag scheme as invalidateFragments: reselecting a tab looks up the
			// fragment at that position.
			String tag = "android:switcher:" + R.id.quranViewPager +":" + String.valueOf(tab.getPosition());
			Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
			if (frag != null) {
				View v = frag.getView();
				if (v != null) {
					ListView lv = v.findViewById(android.R.id.list);
					if (lv != null) {
						// Only fragments whose view has a ListView with the id android.R.id.list
						// react; it scrolls smoothly back to the first row over 300 ms.
						lv.smoothScrollToPositionFromTop(0,0,300);
					}
				}
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Defaults to 1, the sura index tab, on the first launch.
		mStartupTab = preferences.getInt("homeActiveTab",1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.quranViewPager);
        mPagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		Log.d(TAG,"new HomePagerAdapter()");
        viewPager.setAdapter(mPagerAdapter);
        // Must follow setAdapter, because the pager has no pages to select before it has an
        // adapter.
        viewPager.setCurrentItem(mStartupTab);


        // The ID token is requested with the web client id resource, and
        // App.handleAuthActivityResult receives the result.
        GoogleSignInOptions.Builder gsoBuilder =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestId()
                        .requestIdToken(getString(R.string.default_web_client_id))
						;
        GoogleSignInOptions gso = gsoBuilder.build();

		GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
		googleApiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API,gso);
		googleApiClientBuilder.addApi(Auth.CREDENTIALS_API);
		// Auto-manage ties the client to this activity's lifecycle and routes unresolved
		// connection failures to onConnectionFailed.
		googleApiClientBuilder.enableAutoManage(this,this);

        googleApiClient = googleApiClientBuilder.build();
        // Removed again in onDestroy; without that removal Firebase would keep calling into a
        // destroyed activity.
        App.firebaseAuth.addAuthStateListener(mAuthStateListener);

        // Register receivers
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        // All three registrations are undone in onDestroy; onHifzUpdate is registered for two
        // actions and is unregistered once for both.
        mgr.registerReceiver(onHifzUpdate,new IntentFilter("update-hifz-data"));
        // HifzData sends this once the review-ordered rows of the hifz list are loaded.
        mgr.registerReceiver(onHifzUpdate,new IntentFilter("update-hifz-list-data"));
        mgr.registerReceiver(onBookmarkUpdate,new IntentFilter("update-bookmark"));
    }

	@Override
	protected void onResume() {
		Log.d(TAG,"onResume()");
    	super.onResume();
        App.setLocale(this);

		// The listener is added here and removed in onPause, so tab selections are saved only
		// while the activity is in the foreground.
		TabLayout tabLayout = findViewById(R.id.tabLayout);
		tabLayout.addOnTabSelectedListener(onTabSelectedListener);
	}

	@Override
	protected void onPause() {
		Log.d(TAG,"onPause()");
		super.onPause();
		TabLayout tabLayout = findViewById(R.id.tabLayout);
		tabLayout.removeOnTabSelectedListener(onTabSelectedListener);
	}

    @Override
    protected void onDestroy() {
		Log.d(TAG,"onDestroy()");
        super.onDestroy();
        App.firebaseAuth.removeAuthStateListener(mAuthStateListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onHifzUpdate);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBookmarkUpdate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateMenuItems can change visibility later, for example from the auth listener.
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu,menu);
        // Checked each time the menu is built. invalidateOptionsMenu, called after deleting
        // downloads, rebuilds the menu and re-runs this check.
        downloadRequired = !isAllPagesCached();
        updateMenuItems();
        return true;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, so an auth callback that arrives
     * earlier is ignored; onCreateOptionsMenu then calls this itself.
     */
    void updateMenuItems() {
        if (mMenu == null) {
            return;
        }

        mMenu.findItem(R.id.action_download).setVisible(downloadRequired);
        // Login is offered when there is no user or the user is anonymous, and logout in exactly
        // the opposite case, so only one of the two is ever visible.
        mMenu.findItem(R.id.login).setVisible(App.firebaseUser == null || App.firebaseUser.isAnonymous());
        if (App.firebaseUser != null && !App.firebaseUser.isAnonymous()) {
            mMenu.findItem(R.id.logout)
                    .setVisible(true)
                    .setTitle(getString(R.string.logout_user,App.firebaseUser.getEmail()));
        } else {
            mMenu.findItem(R.id.logout).setVisible(false);
        }
    }

    public void onClickLogin(View view) {
        // Request code 2232 is the one onActivityResult matches and the one passed to
        // App.checkLogin elsewhere in this class.
        Intent authIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(authIntent,2232);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // This case and share_app break out of the switch instead of returning, so they also
            // reach super.onOptionsItemSelected.
            case R.id.change_language:
				App.promptLocale(this);
                break;
			case R.id.action_download: {
				AppDialog dlg = new AppDialog(this);
				dlg.setIcon(android.R.drawable.stat_sys_warning);
				dlg.setTitle(R.string.download_confirmation_title);
				dlg.setMessage(R.string.download_confirmation_message);
				dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadPages();
						// The item is hidden at once; the next menu rebuild keeps it hidden,
						// because downloadPages has set mStopDownloadChecking and isAllPagesCached
						// then returns true.
						item.setVisible(false);
					}
				});
				dlg.setNegativeButton(R.string.no);
				dlg.show();
				return true;
			}
            case R.id.delete_downloads: {
                AppDialog dlg = new AppDialog(this);
                dlg.setIcon(android.R.drawable.stat_sys_warning);
                dlg.setTitle(R.string.delete_downloads);
                dlg.setMessage(R.string.confirm_delete_downloads);
                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        // Deletes every file in the pages folder, including names the page regex
                        // in isAllPagesCached would not count.
                        File baseDir = getExternalFilesDir(null);
                        File imagesDir = new File(baseDir, App.pagesFolder);
                        if (!imagesDir.exists()) {
                            return;
                        }

                        File[] imageFiles = imagesDir.listFiles();
                        for (File file : imageFiles) {
                            file.delete();
                        }
                        // The pages can be downloaded again.
                        mStopDownloadChecking = false;
                        // Rebuilds the options menu, so onCreateOptionsMenu re-checks the cache
                        // and shows the download item again.
                        invalidateOptionsMenu();
                        Toast.makeText(HomeActivity.this,R.string.downloads_deleted,Toast.LENGTH_SHORT).show();
                    }
                });
                dlg.setNegativeButton(R.string.no);
                dlg.show();
                return true;
            }

            case R.id.action_read:
                PageBrowserActivity.createActivity(this,new PageBrowserActivity.Params());
                return true;
            case R.id.login:
                onClickLogin(null);
                return true;
			case R.id.action_search: {
				QuranSearchDialog.show(this);
				return true;
			}
            case R.id.logout: {
				AppDialog dlg = new AppDialog(this);
				dlg.setIcon(android.R.drawable.stat_sys_warning);
				dlg.setTitle(App.firebaseUser.getEmail());
                dlg.setMessage(R.string.confirm_logout);
                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        // Logout works by switching to an anonymous Firebase user rather than
                        // signing out. The resulting auth change runs mAuthStateListener, which
                        // reloads the data and swaps the login and logout items.
                        App.firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                Toast.makeText(HomeActivity.this,R.string.signed_out_message,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                dlg.setNegativeButton(R.string.no);
                dlg.show();
                return true;
            }
            case R.id.backup_data: {
                // When App.checkLogin returns false, the selection is reported as unhandled and no
                // confirmation dialog is shown.
                if (!App.checkLogin(this,2232)) {
                    return false;
                }
				AppDialog dlg = new AppDialog(this);
				dlg.setIcon(android.R.drawable.stat_sys_warning);
				dlg.setTitle(App.firebaseUser.getEmail());
				dlg.setMessage(getString(R.string.comfirm_create_backup));
				dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The toast appears right after the call returns and does not wait for any
						// completion result.
						HifzData.saveFirebaseData2SQL(HomeActivity.this);
						Toast.makeText(HomeActivity.this,R.string.backup_data,Toast.LENGTH_SHORT).show();
					}
				});
				dlg.setNegativeButton(R.string.no);
				dlg.show();
                return true;
            }
            case R.id.restore_backup: {
                if (!App.checkLogin(this, 2232)) {
                    return false;
                }

                AppDialog dlg = new AppDialog(this);
                dlg.setIcon(android.R.drawable.stat_sys_warning);
                dlg.setTitle(App.firebaseUser.getEmail());
                dlg.setMessage(getString(R.string.confirm_restore_backup));
                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HifzData.migrateSQL2Firebase(HomeActivity.this);
                    }
                });
                dlg.setNegativeButton(R.string.no);
                dlg.show();
                return true;
            }
			case R.id.share_app: {
				App.promptShareApp(this);
				break;
			}
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the sign-in request code is handled here; data is passed on whatever resultCode is.
		if (requestCode == 2232) {
			App app = (App)this.getApplication();
			app.handleAuthActivityResult(data);
		}
	}

	/**
	 * FragmentPagerAdapter keeps created fragments, which is why invalidateFragments and
	 * onTabReselected can find them later by tag.
	 */
	private class HomePagerAdapter extends FragmentPagerAdapter {
		HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions 0 to 3 map to the hifz, index, read and bookmarks fragments; getCount keeps
		 * the pager within that range.
		 */
		public Fragment getItem(int position) {
			Log.d(TAG,"HomePagerAdapter.getItem(" + String.valueOf(position) + ")");
			Fragment frag;
			switch (position) {
				case 0:
					Log.d(TAG,"new HifzFragment()");
					frag = new HifzFragment();
					break;
				case 1:
					frag = new SuraIndexFragment();
					break;
				case 2:
					frag = new KhatamFragment();
					break;
				case 3:
					frag = new BookmarksFragment();
					break;
				default:
					frag = null;
					break;
			}
			return frag;
		}

		@Nullable
		@Override
		public CharSequence getPageTitle(int position) {
			int idTable[] = { R.string.title_my_hifz,R.string.title_index,R.string.title_read,R.string.title_bookmarks };
			// The leading space becomes the icon through the span below, and the newline puts the
			// title text under it. For position 1 the text is " \n" plus the index title, with the
			// index icon covering character 0.
			SpannableString ss = new SpannableString(" \n" + HomeActivity.this.getString(idTable[position]));
			Context context = getApplicationContext();
			ImageSpan imageSpan;
			switch (position) {
				case 0:
					imageSpan = new ImageSpan(context,R.drawable.home_tab_hifz);
					ss.setSpan(imageSpan,0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case 1:
					imageSpan = new ImageSpan(context,R.drawable.home_tab_index);
					ss.setSpan(imageSpan,0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case 2:
					imageSpan = new ImageSpan(context,R.drawable.ic_pie_chart_10);
					ss.setSpan(imageSpan,0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case 3:
					imageSpan = new ImageSpan(context,R.drawable.home_tab_bookmarks);
					ss.setSpan(imageSpan,0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
			}
			return ss;
		}

		@Override
		public int getCount() {
			// Must match the four cases in getItem and the four entries of idTable in
			// getPageTitle.
			return 4;
		}
	}

	// True when all 604 page images are present, or while a download has been started.
    boolean isAllPagesCached() {
        // Static, so it holds for the rest of the process once downloadPages has set it, even
        // before any file lands, until the downloads are deleted.
        if (mStopDownloadChecking) {
            return true;
        }

        // A missing folder means nothing is cached yet, so the download item is shown.
        File baseDir = getExternalFilesDir(null);
        File imagesDir = new File(baseDir, App.pagesFolder);
        if (!imagesDir.exists()) {
            return false;
        }

        File[] imageFiles = imagesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Counts only three-digit page names. For example, page007.png and page604.png
                // match, while page7.png and page605.png do not.
                return name.matches("page([0-5][0-9][0-9]|60[0-4])\\.png");
            }
        });

        // Uses >= rather than ==, because the pattern also accepts page000.png.
        return (imageFiles.length >= 604);
    }

	/**
	 * Called only after the user confirms the download dialog.
	 */
	void downloadPages() {
        // Set before any file exists, so the menu stops offering the download while requests are
        // still queued. It is reset below if the folder cannot be created.
        mStopDownloadChecking = true;

        File baseDir = getExternalFilesDir(null);
        File imagesDir = new File(baseDir, App.pagesFolder);
        if (!imagesDir.exists()) {
            if (!imagesDir.mkdir()) {
                mStopDownloadChecking = false;
                return;
            }
        }

		AsyncTask<Activity,Integer,Boolean> task = new DownloadPagesTask();
		// The thread pool executor runs this task alongside other AsyncTasks instead of queueing
		// it behind them on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
	}

    /**
     * A static nested class holds no implicit reference to the activity; the activity arrives as
     * the single execute argument.
     */
    static class DownloadPagesTask extends AsyncTask<Activity, Integer, Boolean> {
        ArrayList<Long> activeDownloads = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Activity... activities) {
            Activity activity = activities[0];
            File baseDir = activity.getExternalFilesDir(null);
            File imagesDir = new File(baseDir,App.pagesFolder);
            if (!imagesDir.exists()) {
                if (!imagesDir.mkdir()) {
                    return false;
                }
            }

            // Both early returns leave mStopDownloadChecking set to true, because the task never
            // touches it.
            DownloadManager downloadMgr = (DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE);
            if (downloadMgr == null) {
                return false;
            }

            // Pages are numbered from 1 to 604. Any file already present is skipped, so running
            // the download again only queues the missing pages.
            for (int ii = 1; ii <= 604; ++ii) {
                // Zero-pads to three digits, so ii = 7 gives page007.png, the form the
                // isAllPagesCached regex counts.
                String filename = "page" + String.format(Locale.ENGLISH,"%03d",ii) + ".png";
                File dstFile = new File(imagesDir,filename);
                if (dstFile.exists()) {
                    continue;
                }

				Uri uri = Uri.parse("https://files.example/" + App.pagesFolder + "/" + filename);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// The destination is the same pages folder under getExternalFilesDir that
				// isAllPagesCached scans.
				request.setDestinationInExternalFilesDir(activity.getApplicationContext(),null,App.pagesFolder + "/" + filename);
				request.setTitle(activity.getString(R.string.page_number,ii));
				// Enqueueing only schedules the transfer. DownloadManager performs it later, so
				// this task returns long before any file lands.
				long requestId = downloadMgr.enqueue(request);
                activeDownloads.add(requestId);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

	public void onToggleBookmark(final View view) {
		if (App.checkLogin(this,2232,R.string.bookmark_list_login_message)) {
            // The view's tag must hold the page index as a decimal string; other text makes
            // Integer.valueOf throw.
            int pageIndex = Integer.valueOf(view.getTag().toString());
            // The callback swaps the icon to filled or outlined according to the returned state,
            // then reloads the list so the bookmarks tab picks up the change.
            BookmarkList.toggleBookmark(this, pageIndex, new App.IBooleanResult() {
                @Override
                public void onResult(Boolean state) {
                    ((ImageView)view).setImageResource(state ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);
                    BookmarkList.reloadData(view.getContext());
                }
            });
        }
    }

    public void onClickHifzRangeMenu(final View view) {
        // tag is a comma separated string of: sura index, range start page index
        String parts[] = view.getTag().toString().split(",");
        // Both parts must parse as integers, and a tag without a comma makes parts[1] go out of
        // range.
        HifzData.promptHifzUpdate(view.getContext(),Integer.valueOf(parts[0]),Integer.valueOf(parts[1]));
    }

    /**
     * Builds a fresh App Indexing view action on each call; onStart begins it and onStop ends it.
     */
    public Action getAction() {
        return Actions.newView("Quran Hafiz HomeActivity Page", "http://app.example");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects and disconnects explicitly in onStart and onStop, on top of the auto-management
        // set up in onCreate.
        googleApiClient.connect();
        FirebaseUserActions.getInstance().start(getAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        FirebaseUserActions.getInstance().end(getAction());
        googleApiClient.disconnect();
    }

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Connection failures are only logged; no dialog or retry follows.
		Log.d(HomeActivity.class.getName(),connectionResult.toString());
	}

    public void onClickIndexMenuButton(final View view) {
        final Context context = view.getContext();
        // The tag holds a 1-based sura number, which is converted to the 0-based index the
        // HifzData and QData calls use. For example, tag "2" gives sura_index 1.
        final int sura_index = Integer.valueOf(view.getTag().toString()) - 1;

        PopupMenu popup = new PopupMenu(context,view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.index_item_menu,popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final QData.SuraInfo suraInfo = QData.getSuraInfo(sura_index);
                switch (item.getItemId()) {
                    case R.id.add_to_hifz:
						if (!App.checkLogin(HomeActivity.this,2232,R.string.hifz_list_login_message)) {
							return false;
						}

						// Existing ranges for the sura would be replaced, so the user confirms
						// before addSura; with no ranges it is added directly.
						if (HifzData.findSuraRanges(sura_index).size() > 0) {
                            AppDialog dlg = new AppDialog(context);
                            dlg.setIcon(R.drawable.ic_favorite);
                            dlg.setTitle(R.string.add_to_hifz);
                            dlg.setMessage(getString(R.string.confirm_overwrite_fragmented_hifz));
                            dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    HifzData.addSura(context, sura_index);
                                }
                            });
                            dlg.setNegativeButton(R.string.no);
                            dlg.show();
                        } else {
                            HifzData.addSura(context, sura_index);
                        }
                        return true;
                    // Only reachable with exactly one range, because the pruning below removes
                    // this item for zero or several ranges. It opens the update prompt at that
                    // range's start page.
                    case R.id.update_hifz: {
                        ArrayList<HifzData.HifzRange> ranges = HifzData.findSuraRanges(sura_index);
                        if (ranges.size() > 0) {
                            HifzData.promptHifzUpdate(view.getContext(), sura_index, ranges.get(0).startPageIndex);
                            return true;
                        }
                        break;
                    }
                    case R.id.visual_review: {
                        // The anonymous Params subclass sets its fields in an instance
                        // initializer, opening the browser at the sura's first page with the sura
                        // masked.
                        PageBrowserActivity.createActivity(context, new PageBrowserActivity.Params() {{
                            pageIndex = suraInfo.sp-1;
                            maskSuraIndex = sura_index;
                        }});
                        return true;
                    }
                    case R.id.bookmark:
                        if (!App.checkLogin(HomeActivity.this,2232,R.string.bookmark_list_login_message)) {
                            return false;
                        }
                        BookmarkList.addBookmark(context, suraInfo.sp-1, new App.IBooleanResult() {
                            @Override
                            public void onResult(Boolean state) {
                                Toast.makeText(context,R.string.bookmark_added,Toast.LENGTH_SHORT).show();
                            }
                        });
                        return true;
                    // Confirmation is needed only when something would be lost. Two ranges with
                    // revs 0 and 3 give nRevisions = 3 and the revised-hifz message. Two ranges
                    // with no revisions give the multiple-ranges message with 2. A single
                    // unrevised range is deleted with no dialog.
                    case R.id.remove_from_hifz: {
                        final ArrayList<HifzData.HifzRange> ranges = HifzData.findSuraRanges(sura_index);
                        int nRanges = ranges.size();
                        int nRevisions = 0;
                        for (HifzData.HifzRange range : ranges) {
                            nRevisions += range.revs;
                        }
						String message = null;
						if (nRevisions > 0) {
							message = getString(R.string.confirm_remove_revised_hifz, nRevisions);
						} else if (nRanges > 1) {
							message = getString(R.string.confirm_remove_multiple_ranges, nRanges);
						}
						if (message != null) {
							AppDialog dlg = new AppDialog(context);
							dlg.setIcon(R.drawable.ic_favorite_border);
							dlg.setTitle(R.string.remove_from_hifz);
							dlg.setMessage(message);
							dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									HifzData.deleteRanges(context, ranges);
								}
							});
							dlg.setNegativeButton(R.string.no);
							dlg.show();
						} else {
							HifzData.deleteRanges(context, ranges);
						}
                        return true;
                    }
                    case R.id.tafseer:
                        Intent intent = new Intent(context,TafseerActivity.class);
                        intent.putExtra("aya",0);
                        intent.putExtra("sura", sura_index);
                        startActivity(intent);

                        return true;
                }
                return false;
            }
        });

        // Prunes the popup menu to fit the sura's hifz state before showing it; the click handler
        // above relies on this pruning.
        ArrayList<HifzData.HifzRange> hifzRanges = HifzData.findSuraRanges(sura_index);
        int nRanges = hifzRanges.size();
        if (nRanges == 0) {
            popup.getMenu().removeItem(R.id.remove_from_hifz);
            popup.getMenu().removeItem(R.id.update_hifz);
        } else if (nRanges == 1) {
            // A single range covering 100 percent of the sura's pages leaves nothing to add, so
            // add_to_hifz is hidden.
            if (hifzRanges.get(0).getSuraInfo().pagesPercent == 100) {
                popup.getMenu().removeItem(R.id.add_to_hifz);
            }
        } else {
            popup.getMenu().removeItem(R.id.update_hifz);
        }
        popup.show();
        // Highlights the button while the popup is open; the dismiss listener restores the
        // transparent background.
        view.setBackgroundResource(R.drawable.circle_higlight);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                view.setBackgroundResource(R.color.bg_transparent);
            }
        });
    }

	public void onClickBookmarkMenuButton(final View view) {
		final Context context = view.getContext();
		// Unlike the index button, the tag here is used as given and is passed unchanged to
		// BookmarkList and to the page browser.
		final int page_index = Integer.valueOf(view.getTag().toString());

		PopupMenu popup = new PopupMenu(context,view);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(R.menu.bookmark_item_menu,popup.getMenu());
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Tafseer and visual review both use the first aya on the bookmarked page, so a
				// page that starts mid-sura masks that sura.
				final QData.AyaInfo ayaInfo = QData.getPageFirstAyaInfo(page_index);
				int menuItemId = item.getItemId();
				switch (menuItemId) {
					case R.id.tafseer:
						Intent intent = new Intent(context,TafseerActivity.class);
						intent.putExtra("aya",ayaInfo.aya);
						intent.putExtra("sura", ayaInfo.sura);
						startActivity(intent);
						return true;
					case R.id.delete_bookmark:
						AppDialog dlg = new AppDialog(context);
						dlg.setIcon(android.R.drawable.stat_sys_warning);
						dlg.setTitle(R.string.delete_page_mark);
						dlg.setMessage(getString(R.string.are_you_sure));
						dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								BookmarkList.removeBookmark(context, page_index, new App.IBooleanResult() {
									@Override
									public void onResult(Boolean state) {
										Toast.makeText(context,R.string.bookmark_removed,Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						dlg.setNegativeButton(R.string.no);
						dlg.show();
						return true;
					case R.id.visual_review:
						PageBrowserActivity.createActivity(context, new PageBrowserActivity.Params() {{
							pageIndex = page_index;
                            maskSuraIndex = ayaInfo.sura;
						}});
						return true;
				}
				return false;
			}
		});
		// The listeners are attached after popup.show(), which still works because they are read
		// only when an item is clicked or the popup is dismissed.
		view.setBackgroundResource(R.drawable.circle_higlight);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu popupMenu) {
				view.setBackgroundResource(R.color.bg_transparent);
			}
		});
	}
}
