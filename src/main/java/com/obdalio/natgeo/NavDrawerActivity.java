/*
 * Defines the shared base for the photo-pager screens: a navigation drawer, an options menu, and
 * share, download, wallpaper and cast actions that all act on the photo under the pager's current
 * page. onCreate first re-targets the launch intent to the subclass that matches the start photo's
 * type. It then starts analytics, background scheduling, token registration, anonymous sign-in and
 * cast setup. Every onResume rebuilds the drawer, the cast listener and the menu, since onPause
 * clears every page listener on the pager, and reloads summary data, which sets the pager's page
 * count and jumps to the start photo. onStop stores the visible photo in the intent as
 * INITIAL_PHOTO, so the next resume comes back to the same photo.
 */
package com.obdalio.natgeo;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.model.GlideUrl;
import com.obdalio.natgeo.background.DownloadBroadcastReceiver;
import com.obdalio.natgeo.background.ScheduleTasksExecutor;
import com.obdalio.natgeo.cast.CastSessionManagerListener;
import com.obdalio.natgeo.component.DatePickerFragment;
import com.obdalio.natgeo.component.ExtendedViewPager;
import com.obdalio.natgeo.component.PagerCtrl;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.component.PhotoFragment;
import com.obdalio.natgeo.constant.Language;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.constant.UserAgent;
import com.obdalio.natgeo.loader.DataLoaderExecutor;
import com.obdalio.natgeo.loader.DataParser;
import com.obdalio.natgeo.loader.SummaryData;
import com.obdalio.natgeo.loader.SummaryDataLoaderExecutor;
import com.obdalio.natgeo.migration.MigratorExecutor;
import com.obdalio.natgeo.wallpaper.WallpaperEditor;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterHelper;
import com.obdalio.natgeo.widget.WidgetUpdaterHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

/**
 * Subclasses must be one of the activity classes listed in NavItem and must set ctrl before
 * summary data arrives. Their layout must hold the pager, drawer_layout, left_drawer, content and
 * summary_data_loader views that this class looks up by id. Photo fragments report finished loads
 * through onSuccessfulLoad so the share intent can be rebuilt once the visible photo is ready.
 */
public abstract class NavDrawerActivity<P extends DataParser> extends AppCompatActivity implements PhotoFragment.SuccessfulLoadListener {

    private static final String TAG = "NavDrawerActivity";
    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult matches it
     * to resume the download.
     */
    private static final int EXTERNAL_STORAGE_PERMISSIONS_REQUEST = 1;
    /**
     * Set by the subclass; loadSummaryData calls setCount on it, so it must be assigned before the
     * summary loader returns.
     */
    protected PagerCtrl ctrl;
    /**
     * Stays null until the summary loader succeeds.
     */
    protected SummaryData summaryData = null;
    protected Tracker mTracker;
    /**
     * Drawer entry whose class this activity is an instance of. It marks the checked drawer row,
     * and clicks on this entry are ignored.
     */
    private NavItem navItem;
    /**
     * Assigned in onCreateOptionsMenu; createLocalShareBmp uses it without a null check, so it
     * runs only once the menu exists.
     */
    private ShareActionProvider shareActionProvider;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private Language language;
    private FirebaseAuth mAuth;
    private SessionManager sessionManager;
    /**
     * Extra key whose value is a photo as JSON; it is read by getStartPhoto and written by onStop.
     */
    public static final String INITIAL_PHOTO = "initial_photo";
    /**
     * Only the presence of this extra is checked: it asks for the current wallpaper photo to be
     * shown.
     */
    public static final String SHOW_WALLPAPER_PHOTO = "show_wallpaper_photo";
    /**
     * Replaced by setupCastManager and set to null by onPause; the page listener checks for null
     * before using it.
     */
    private CastSessionManagerListener castSessionManagerListener = new CastSessionManagerListener() {
        @Override
        public Photo getSelectedPhoto() {
            return NavDrawerActivity.this.getSelectedPhoto();
        }

        @Override
        public Context getContext() {
            return NavDrawerActivity.this;
        }
    };
    /**
     * Latest share loader, kept so it can be cancelled when the page changes before it finishes.
     */
    private DataLoaderExecutor shareAsyncTask = null;
    /**
     * Guards toggleFullscreen so the menu visibility listener is added to the action bar only
     * once.
     */
    private boolean menuVisibilityListenerAdded = false;
    /**
     * Created on the first enqueued download and unregistered in onDestroy.
     */
    private DownloadBroadcastReceiver downloadReceiver = null;

    /**
     * Looked up on each call, so it returns null whenever the layout has no pager.
     */
    protected ExtendedViewPager getViewPager() {
        return findViewById(R.id.pager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started without waiting; the empty callback ignores its result.
        new MigratorExecutor(this).executeAsync(() -> {});
        // Runs before the rest of setup because it may start another activity and finish this one.
        // finish does not return early, so the remaining lines still run in that case.
        preprocessIntent(savedInstanceState);
        FirebaseApp.initializeApp(this);
        // Null if the subclass is not listed in NavItem; onResume reads its position, so every
        // subclass must be listed.
        navItem = NavItem.forActivity(this);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker(this);
        mTracker.setScreenName(this.getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        language = Utils.getLanguage(this);
        mAuth = FirebaseAuth.getInstance();
        Log.d(TAG, "Scheduling tasks");
        new ScheduleTasksExecutor(getApplicationContext()).executeAsync(() -> {});
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "Starting token saving");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NavDrawerActivity.this);
                // NOT SET is the marker for no token stored yet, so topic subscription and token
                // storage happen only until a token has been saved.
                String existingToken = prefs.getString("firebase_token", "NOT SET");
                Log.d(TAG, "Checking existing token");
                if (existingToken.equals("NOT SET")) {
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    Log.d(TAG, "Subscribing token");
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    Log.d(TAG, "Saving token");
                    // Saving the token last means a crash before this point repeats the
                    // subscription on the next launch.
                    prefs.edit().putString("firebase_token", refreshedToken).apply();
                }
                Log.d(TAG, "Token saving finished");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The anonymous user id is later used to build image URLs and is shown in the
                // About dialog.
                mAuth.signInAnonymously();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setupCastManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer views and toggle are rebuilt on each resume; setupNavDrawer removes the
        // previous toggle first.
        setupNavDrawer();
        // The intent extras are passed as the saved-state bundle, so an INITIAL_PHOTO written by
        // onStop decides where the pager lands.
        loadSummaryData(getIntent().getExtras());
        setupCastManager();
        addCastListener();
        // onPause cleared the share page listener too; rebuilding the menu adds it again.
        invalidateOptionsMenu();
        // Checks the drawer row for this screen; this needs navItem to be non-null.
        mDrawerList.setItemChecked(navItem.position, true);
        toggleFullscreen();
        // A changed language setting forces the pager's fragments to be rebuilt. Setting the same
        // adapter again discards the existing pages.
        if (!language.equals(Utils.getLanguage(this))) {
            ExtendedViewPager pager = getViewPager();
            if (getViewPager() != null) {
                Log.d(TAG, "Language has changed. Recreating fragments.");
                language = Utils.getLanguage(this);
                int currentPosition = pager.getCurrentItem();
                pager.invalidate();
                pager.setAdapter(pager.getAdapter());
                addCastListener();
                // Re-setting the adapter goes back to the first page, so the photo that was shown
                // is selected again.
                pager.setCurrentItem(currentPosition);
                pager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks the photo to open in this order: wallpaper request, then the saved bundle, then the
     * intent's INITIAL_PHOTO. A non-null bundle stops the search even when it holds no
     * INITIAL_PHOTO. For a wallpaper request, a wallpaper_override photo wins over
     * wallpaper_current_photo. Example: with override unset and a current wallpaper stored, the
     * current wallpaper photo is returned. As a side effect, the intent may be re-targeted to
     * another class.
     */
    protected Photo getStartPhoto(Bundle savedInstanceState) {
        Photo photo = null;
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        if (intent.hasExtra(SHOW_WALLPAPER_PHOTO)) {
            Log.d(TAG, "Received 'SHOW_WALLPAPER_PHOTO' intent");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Photo wallpaperPhoto = Photo.fromJson(prefs.getString("wallpaper_current_photo", null));
            photo = Photo.fromJson(prefs.getString("wallpaper_override", null));
            if (photo != null) {
                Log.d(TAG, "Wallpaper was set from the random photo shortcut");
            } else {
                photo = wallpaperPhoto;
            }
        } else if (savedInstanceState != null) {
            photo = Photo.fromJson(savedInstanceState.getString(INITIAL_PHOTO, null));
        } else if (intent.hasExtra(INITIAL_PHOTO)) {
            photo = Photo.fromJson(getIntent().getStringExtra(INITIAL_PHOTO));
        }
        if (photo != null) {
             PhotoType type = photo.getType();
             // When the photo's type belongs to another activity, the same intent is re-targeted
             // at that class; preprocessIntent starts it.
             if (!this.getClass().equals(type.getActivityClass())) {
                 Log.d(TAG, "Diverting to different class");
                 intent.setClass(this, type.getActivityClass());
             }
        }
        return photo;
    }

    /**
     * Maps the pager's current index to a photo through the PagerCtrl adapter. It returns null
     * while the pager or its adapter is missing.
     */
    protected Photo getSelectedPhoto() {
        ExtendedViewPager pager = getViewPager();
        if (pager == null) {
            return null;
        }
        PagerCtrl adapter = (PagerCtrl) pager.getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getPhotoForPosition(pager.getCurrentItem());
    }

    /**
     * Starts the activity that owns the start photo's type with the same intent, then finishes
     * this one. Only the three listed types redirect, and only when this activity is not already
     * the matching class. With no start photo, nothing changes.
     */
    private void preprocessIntent(Bundle savedInstanceState) {
        Photo startPhoto = getStartPhoto(savedInstanceState);
        if (startPhoto == null) {
            return;
        }
        if (startPhoto.getType() == PhotoType.POTD && !(this instanceof PotdActivity)) {
            getIntent().setClass(this, PotdActivity.class);
            startActivity(getIntent());
            finish();
        } else if (startPhoto.getType() == PhotoType.YS && !(this instanceof YSActivity)) {
            getIntent().setClass(this, YSActivity.class);
            startActivity(getIntent());
            finish();
        } else if (startPhoto.getType() == PhotoType.APOD && !(this instanceof ApodActivity)) {
            getIntent().setClass(this, ApodActivity.class);
            startActivity(getIntent());
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "Inflating option menu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        MenuItem castItem = menu.findItem(R.id.menu_cast);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.menu_cast);
        // In portrait, cast and share show as icons when there is room; in landscape, they move to
        // the overflow so the transparent full-screen bar stays clear.
        if (isPortrait()) {
            castItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            castItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // The provider must exist before createLocalShareBmp is called just below, since that
        // method dereferences it.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        createLocalShareBmp();
        // onPause clears all page listeners, and onResume rebuilds the menu so this one is added
        // again.
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                NavDrawerActivity.this.createLocalShareBmp();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return true;
    }

    @Override
    public void onSuccessfulLoad(Photo photo) {
        if (photo.equals(getSelectedPhoto())) {
            Log.d(TAG, "Photo has been reloaded.");
            createLocalShareBmp();
        }
    }

    /**
     * Prepares sharing in two phases. First it clears the old intent, cancels the previous loader
     * and publishes an intent that points to the photo's remote URL. Then it loads the photo data
     * and bitmap, writes a PNG under cache/shared and republishes the intent with a FileProvider
     * URI and a caption of title and photographer. Example: a type code C and count 12 give
     * C-12.png, so sharing the same photo again overwrites one file.
     */
    private void createLocalShareBmp() {
        // Clearing first stops the share button from offering the previous page's image while the
        // new one loads.
        shareActionProvider.setShareIntent(null);
        if (shareAsyncTask != null) {
            shareAsyncTask.cancel();
        }
        Photo selectedPhoto = getSelectedPhoto();
        Log.d(TAG, "Starting update of share intent.");
        if (selectedPhoto == null) {
            Log.d(TAG, "No photo selected.");
            return;
        }
        // The remote-URL intent makes sharing work at once, before the bitmap is ready.
        updateIntent(selectedPhoto, null, null);
        shareAsyncTask = new DataLoaderExecutor<>(this, this);
        shareAsyncTask.executeAsync(data -> {
            if (data == null) {
                // A failed load leaves the remote-URL intent in place.
                return;
            }
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler uiThread = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                // Write the bitmap to the cache dir off the UI thread
                String filename = String.format(Locale.ENGLISH, "%s-%d.png", selectedPhoto.getType().getCode(), selectedPhoto.getCount());
                File cacheDir = new File(getCacheDir(), "shared");
                cacheDir.mkdirs();
                File sharedBmp = new File(cacheDir, filename);
                try {
                    FileOutputStream outputStream = new FileOutputStream(sharedBmp);
                    data.getBmp().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to save bitmap to cache dir.");
                    // A failed write likewise keeps the remote-URL intent.
                    return;
                }
                // The authority string must match the FileProvider authority the app declares, or
                // getUriForFile throws.
                updateIntent(selectedPhoto, FileProvider.getUriForFile(this, "com.obdalio.natgeo.fileprovider", sharedBmp), String.format("%s - %s", data.getData().getTitle(getResources().getString(R.string.download_filename_prefix)), data.getData().getPhotographerName(getResources().getString(R.string.unknown))));
            });
        }, selectedPhoto);
    }

    /**
     * Both phases of createLocalShareBmp end here from different threads. The check against the
     * selected photo drops results for a page that is no longer shown. A null bmpUri falls back to
     * the image URL built with the signed-in user's id.
     */
    private void updateIntent(Photo photo, Uri bmpUri, String text) {
        if (shareActionProvider != null && photo != null && photo.equals(getSelectedPhoto())) {
            if (bmpUri == null) {
                bmpUri = Uri.parse(Utils.getImageUrl(photo, mAuth.getUid()).toStringUrl());
            }
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the FileProvider content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            if (text != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Updating sharing intent.");
                    // setShareIntent runs on the UI thread because this method is also called from
                    // the executor thread.
                    shareActionProvider.setShareIntent(shareIntent);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // The drawer toggle handles the home button first, so that tap opens or closes the drawer
        // instead of reaching the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_goto_date:
                Log.d(TAG, "Goto date menu option selected.");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("GoToDate").build());
                // The date picker gets the pager so the chosen date can move it.
                DatePickerFragment.newInstance(getViewPager(), new DateTime()).show(getSupportFragmentManager(), "datePicker");
                return true;
            case R.id.menu_set_as_wallpaper:
                Log.d(TAG, "Set as wallpaper menu option selected.");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("SetWallpaper").build());
                // With automatic wallpaper updates on, the user must confirm through a dialog that
                // joins the confirm and auto-update warning strings. No does nothing.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wallpaper_auto_update", false)) {
                    String message = String.format("%s %s", getResources().getString(R.string.set_wallpaper_confirm), getResources().getString(R.string.auto_update_disable_warn));
                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "User confirmed that they want to replace wallpaper.");
                                    openWallpaperEditor();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    openWallpaperEditor();
                }
                return true;
            case R.id.menu_download:
                Log.d(TAG, "Download menu option selected.");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Download").build());
                // From Android M on, storage permission is requested at runtime;
                // onRequestPermissionsResult calls downloadImage once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSIONS_REQUEST);
                    Log.d(TAG, "Requesting external storage permission.");
                    return true;
                }
                downloadImage();
                return true;
            case R.id.menu_about:
                Log.d(TAG, "About menu option selected.");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("About")
                        .build());
                String notLoggedInText = getResources().getString(R.string.unknown);
                // The user id is null until anonymous sign-in has finished; the unknown string is
                // shown instead.
                String userId = (mAuth.getUid() == null) ? notLoggedInText : mAuth.getUid();
                String message = String.format("%s: %s\n%s: %s\n",
                        getResources().getString(R.string.app_version_lbl), BuildConfig.VERSION_NAME,
                        getResources().getString(R.string.user_id_lbl), userId);
                TextView textView = new TextView(this);
                textView.setText(message);
                textView.setTextIsSelectable(true);
                textView.setPadding(40, 20, 40, 20);
                new AlertDialog.Builder(this)
                        .setView(textView)
                        .setTitle(R.string.about)
                        .setCancelable(true).show();
                return true;
            case R.id.menu_settings:
                Log.d(TAG, "Settings menu option selected.");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Settings")
                        .build());
                intent = new Intent();
                // Started by class name, so a renamed settings activity must be updated here.
                intent.setClassName(NavDrawerActivity.this, "com.obdalio.natgeo.SettingsActivity");
                startActivity(intent);
                return true;
            case R.id.menu_feedback:
            case R.id.menu_rate_app:
                // Both items open the same store page; only the analytics action name differs.
                String codeName = (item.getItemId() == R.id.menu_rate_app) ? "Rate" : "Feedback";
                Log.d(TAG, String.format("%s menu option selected.", codeName));
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction(codeName)
                        .build());
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // The flags keep the store page out of this app's back stack and in a separate
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    NavDrawerActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called on every resume, so the adapter, click listener and toggle are replaced each time
     * rather than added to.
     */
    protected void setupNavDrawer() {
        String[] mOptions = getResources().getStringArray(R.array.nav_drawer_opts);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // The previous toggle is removed, so only the one made below gets the drawer's events.
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
        mDrawerList.setAdapter(new ArrayAdapter<>(this,
                R.layout.nav_drawer_item, mOptions));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.nav_drawer_open, R.string.nav_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Syncs the drawer icon with whether the drawer is currently open.
        mDrawerToggle.syncState();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sessionManager != null && castSessionManagerListener != null) {
            sessionManager.removeSessionManagerListener(castSessionManagerListener);
            castSessionManagerListener = null;
            sessionManager = null;
        }
        ExtendedViewPager pager = getViewPager();
        if (pager != null) {
            // This removes every page listener, both share and cast. onResume adds them again
            // through addCastListener and the menu rebuild.
            getViewPager().clearOnPageChangeListeners();
        }
    }

    /**
     * Helper method to initiate a download of the given photo to external storage.
     */
    private void downloadImage() {
        Photo selectedPhoto = getSelectedPhoto();
        Log.d(TAG, String.format("Downloading image. %s", selectedPhoto));
        if (selectedPhoto == null) {
            Log.w(TAG, "No photo has been selected.");
            Toast.makeText(this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        new DataLoaderExecutor<>(NavDrawerActivity.this, NavDrawerActivity.this).executeAsync(loadedData -> {
            if (loadedData == null) {
                Log.d(TAG, "Failed to load data to download image.");
                Toast.makeText(NavDrawerActivity.this.getBaseContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            String title = loadedData.getData().getTitle(getResources().getString(R.string.download_filename_prefix));
            String copyright = loadedData.getData().getPhotographerName(getResources().getString(R.string.unknown));
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                Log.d(TAG, "Starting image download.");
                // Older versions save the bitmap already in memory instead of fetching the image
                // again.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    Log.i(TAG, "Starting download process for older version sof android.");
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            try {
                                // Backwards compatible
                                File picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                File file = new File(picturesPath, String.format("%s-%s.jpg", title, copyright).replace(" ", "-"));
                                FileOutputStream outputStream = new FileOutputStream(file);
                                // Re-encodes as JPEG at quality 85, whatever the source format.
                                loadedData.getBmp().compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                                outputStream.close();
                                DownloadManager manager = (DownloadManager) NavDrawerActivity.this.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                                // Registers the written file with DownloadManager as finished, so
                                // it appears in the Downloads list, can be media scanned and shows
                                // a notification.
                                manager.addCompletedDownload(String.format("%s - %s.jpg", title, copyright), NavDrawerActivity.this.getResources().getString(R.string.app_name), true, "image/jpeg", file.getAbsolutePath(), file.length(), true);
                            } catch (FileNotFoundException ex) {
                                Log.e(TAG, "Download failed", ex);
                                return false;
                            } catch (IOException ex) {
                                Log.e(TAG, "Download failed", ex);
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            if (success) {
                                Log.d(TAG, "Download successful.");
                                Toast.makeText(NavDrawerActivity.this.getBaseContext(), R.string.download_complete, Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d(TAG, "Download failed.");
                                Toast.makeText(NavDrawerActivity.this.getBaseContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
                // A third-party URL for the photo, when the loaded data gives one, wins over the
                // app's own image URL.
                GlideUrl thirdPartyUrl = Utils.getThirdPartyImageUrl(selectedPhoto, loadedData.getData());
                GlideUrl imageUrl = (thirdPartyUrl == null) ? Utils.getImageUrl(selectedPhoto) : thirdPartyUrl;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl.toStringUrl()));
                // Each request carries a random user agent and the app's version code.
                request.addRequestHeader("User-Agent", UserAgent.getRandomAgent());
                request.addRequestHeader("App-Version", String.valueOf(BuildConfig.VERSION_CODE));
                try {
                    request.setTitle(String.format("%s - %s.jpg", title, copyright));
                    // DownloadManager throws IllegalStateException when the public Downloads
                    // folder can't be used; that case is reported as missing permission.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, String.format("%s-%s.jpg", title, copyright).replace(" ", "-"));
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "Storage permission not authorized.");
                    Toast.makeText(NavDrawerActivity.this.getBaseContext(), R.string.download_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Lets the media scanner index the finished download.
                request.allowScanningByMediaScanner();
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
                // The receiver is registered once, so that completion of the queued downloads is
                // handled in the background; onDestroy unregisters it.
                if (downloadReceiver == null) {
                    downloadReceiver = new DownloadBroadcastReceiver();
                    registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
                Toast.makeText(NavDrawerActivity.this.getBaseContext(), R.string.download_pending, Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "No internet detected. Cancelling download.");
                Toast.makeText(NavDrawerActivity.this.getBaseContext(), R.string.download_no_internet, Toast.LENGTH_SHORT).show();
            }
        }, selectedPhoto);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "External storage permission granted");
                    downloadImage();
                } else {
                    Log.d(TAG, "External storage permission denied");
                }
                break;
        }
    }

    /**
     * Pushes the selected photo to the cast listener on every page change, and once at once for
     * the current page. Each call adds another pager listener; onPause clears them all.
     */
    protected void addCastListener() {
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (castSessionManagerListener != null) {
                    castSessionManagerListener.updateImage(getSelectedPhoto());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (castSessionManagerListener != null) {
            castSessionManagerListener.updateImage(getSelectedPhoto());
        }
    }

    /**
     * Does nothing when Play services are unavailable, which leaves the previous listener fields
     * as they are. Otherwise it swaps in a fresh session listener bound to this activity. Any
     * failure while getting the cast context is only logged, and cast stays off.
     */
    protected void setupCastManager() {
        // Check Google Play services are available first
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            return;
        }
        try {
            // A listener registered by an earlier call is removed before it is replaced.
            if (sessionManager != null) {
                sessionManager.removeSessionManagerListener(castSessionManagerListener);
            }
            castSessionManagerListener = new CastSessionManagerListener() {
                @Override
                public Photo getSelectedPhoto() {
                    // isDestroyed exists only from API 17; older versions always read the pager.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        // Could be a background thread trying to do UI updates after the activity has
                        // been destroyed
                        return null;
                    } else {
                        return NavDrawerActivity.this.getSelectedPhoto();
                    }
                }

                @Override
                public Context getContext() {
                    return NavDrawerActivity.this;
                }
            };
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            sessionManager.addSessionManagerListener(castSessionManagerListener);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to setup cast manager");
        }
    }

    /**
     * Helper method to open the wallpaper editor intent for the given photo.
     */
    private void openWallpaperEditor() {
        Photo selectedPhoto = getSelectedPhoto();
        if (selectedPhoto == null) {
            Log.d(TAG, "No photo has been selected.");
            Toast.makeText(this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(this, "com.obdalio.natgeo.wallpaper.WallpaperEditor");
        intent.putExtra(WallpaperEditor.ARG_PHOTO, selectedPhoto);
        startActivity(intent);
    }

    /**
     * Uses the row id from the drawer's ArrayAdapter, which is the row position. That makes ids 0
     * to 2 map to NavItem. Rows without a matching item and the current screen's own row are
     * ignored. REORDER_TO_FRONT brings an existing instance of the target activity forward instead
     * of stacking a new one.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            NavItem item = NavItem.forId(id);
            if (item == null) {
                return;
            }
            if (navItem == item) {
                return;
            }
            mDrawerLayout.closeDrawers();
            Intent intent = new Intent(NavDrawerActivity.this, item.klass);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Portrait keeps a visible, titled bar and lets content fit system windows. Landscape makes
     * the bar transparent, pushes the drawer list below it and hides the system bars. On KitKat
     * and newer that is immersive sticky mode; on Jelly Bean it is fullscreen flags. The bar is
     * always shown with a zero hide offset. The layout is applied again whenever the options menu
     * closes.
     */
    protected void toggleFullscreen() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHideOffset(0);
            actionBar.setDisplayShowTitleEnabled(isPortrait());
            // Added once: this method runs again on each resume and each menu close.
            if (!menuVisibilityListenerAdded) {
                menuVisibilityListenerAdded = true;
                actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                    @Override
                    public void onMenuVisibilityChanged(boolean isVisible) {
                        if (!isVisible) {
                            toggleFullscreen();
                        }
                    }
                });
            }
        }
        // Only portrait content is inset for the status and navigation bars; landscape content
        // draws beneath them.
        findViewById(R.id.content).setFitsSystemWindows(isPortrait());
        View decorView = getWindow().getDecorView();

        if (isPortrait()) {
            Log.d(TAG, "Switching to portrait.");
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#212121")));
            }
            // Zero clears every system UI flag set by the landscape branch.
            decorView.setSystemUiVisibility(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            Log.d(TAG, "Switching to landscape.");
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.left_drawer).getLayoutParams();
                // Moves the drawer list down by the action bar height so the transparent bar does
                // not cover its first rows.
                params.topMargin = Utils.getActionBarHeight(this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Photo currentPhoto = getSelectedPhoto();
        if (currentPhoto != null) {
            getIntent().putExtra(INITIAL_PHOTO, Photo.getJson(currentPhoto).toString());
            // The wallpaper request is used up: it would otherwise win over the saved photo.
            getIntent().removeExtra(SHOW_WALLPAPER_PHOTO);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a receiver registered by downloadImage is unregistered.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Moves the pager to the start photo, counting from the end of the adapter. Example: 100 pages
     * and a photo count of 3 give index 97, so count 1 is the last page. Posting the move defers
     * it to a later pass of the main thread, after the loader callback has set the page count.
     */
    protected void repositionDateIfNeeded(Bundle savedInstanceState) {
        Log.d(TAG, "Checking if the photo pager needs to be repositioned.");
        if (getViewPager() == null) {
            Log.d(TAG, "Photo pager hasn't been setup.");
            return;
        }
        Photo photo = getStartPhoto(savedInstanceState);
        if (photo == null) {
            if (getIntent().hasExtra(SHOW_WALLPAPER_PHOTO)) {
                Log.d(TAG, "Wallpaper requested as initial date but no wallpaper has been set.");
                Toast.makeText(this, R.string.wallpaper_info_show_fail, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        getViewPager().postDelayed(() -> {
                // The move is not animated, so the pager lands directly on the page.
                getViewPager().setCurrentItem(getViewPager().getAdapter().getCount() - photo.getCount(), false);
        }, 1);
    }

    /**
     * The spinner is hidden on both success and failure of the summary load.
     */
    private void removeProgressBar() {
        View summaryProgressBar = findViewById(R.id.summary_data_loader);
        summaryProgressBar.setVisibility(View.GONE);
    }

    /**
     * The bundle here is the intent extras passed by onResume. On success, the wallpaper and
     * widget updaters check for needed updates, the data is stored, ctrl gets the page count and
     * the pager is repositioned. On failure, only a toast is shown.
     */
    protected void loadSummaryData(Bundle savedInstanceState) {
        new SummaryDataLoaderExecutor(this).executeAsync(summaryData -> {
            if (summaryData != null) {
                WallpaperUpdaterHelper.checkIfUpdateNeeded(getApplicationContext(), summaryData, true);
                WidgetUpdaterHelper.checkIfUpdateNeeded(getApplicationContext(), summaryData, true);
            }
            removeProgressBar();
            if (summaryData == null) {
                Toast.makeText(this, R.string.sumamry_data_load_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // The lambda parameter hides the field, so this. is needed to store it.
            this.summaryData = summaryData;
            ctrl.setCount(summaryData);
            repositionDateIfNeeded(savedInstanceState);
        }, this);
    }

    /**
     * Links each drawer row id and the row position to check with the activity class that handles
     * it. forActivity uses isInstance, so a subclass of a listed class matches its parent's entry.
     * Both lookups return null for no match.
     */
    private enum NavItem {
        YS(0, 0, YSActivity.class),
        APOD(1, 1, ApodActivity.class),
        POTD(2, 2, PotdActivity.class);

        private final long id;
        private final int position;
        private final Class klass;

        NavItem(long id, int position, Class<? extends NavDrawerActivity> klass) {
            this.id = id;
            this.position = position;
            this.klass = klass;
        }

        public static NavItem forId(long id) {
            for (NavItem current : NavItem.values()) {
                if (current.id == id) {
                    return current;
                }
            }
            return null;
        }

        public static NavItem forActivity(NavDrawerActivity activity) {
            for (NavItem current : NavItem.values()) {
                if (current.klass.isInstance(activity)) {
                    return current;
                }
            }
            return null;
        }
    }
}
