/*
 * Decides from saved preferences and summary data whether a new wallpaper is due, and if so
 * enqueues a one-time WorkManager job carrying a WallpaperConfig. When the job's instance runs,
 * doStuff drives updateWallpaper, which loads the photo bitmap, then rotates, crops, scales and
 * centres it on a background-coloured canvas and hands it to WallpaperManager. The config field is
 * set at the start of updateWallpaper and read by every private helper after it, so those helpers
 * only work once it has been set. The preference keys wallpaper_last_updated and
 * wallpaper_current_photo are written after a successful update and read by checkIfUpdateNeeded on
 * the next check.
 */
package com.obdalio.natgeo.wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.multiprocess.RemoteListenableWorker;
import androidx.work.multiprocess.RemoteWorkerService;

import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.background.ConnectivityChangeJob;
import com.obdalio.natgeo.background.ConnectivityChangeReceiver;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.Constants;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.DataLoader;
import com.obdalio.natgeo.loader.LoadedData;
import com.obdalio.natgeo.loader.SummaryData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class WallpaperUpdaterHelper {
    private static final String TAG = "WallpaperUpdaterHelper";
    private static final String JOB_ID = "wallpaper_update";
    private final Context context;
    private final Data inputData;
    /**
     * Null until updateWallpaper parses the input Data; getBitmap, crop, getBitmapWithBg and both
     * connectivity and preference helpers dereference it.
     */
    private WallpaperConfig config;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mAuth;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public WallpaperUpdaterHelper(Context context, Data inputData) {
        this.context = context;
        this.inputData = inputData;
    }

    /**
     * Builds the job's input from the config bundle and picks the worker class by isBackground.
     * For background work it also adds the RemoteListenableWorker package and class arguments
     * naming RemoteWorkerService, so the work is routed through that remote service.
     */
    public static void schedule(@NonNull Context context, @NonNull WallpaperConfig config) {
        Log.d(TAG, "Scheduling wallpaper update");

        String workerName = RemoteWorkerService.class.getName();
        ComponentName componentName = new ComponentName("com.obdalio.natgeo", workerName);

        Data.Builder inputDataBuilder = new Data.Builder();
        if (config.isBackground()) {
            inputDataBuilder
                    .putString(RemoteListenableWorker.ARGUMENT_PACKAGE_NAME, componentName.getPackageName())
                    .putString(RemoteListenableWorker.ARGUMENT_CLASS_NAME, componentName.getClassName());
        }

        Data inputData = inputDataBuilder
                .putAll(config.toBundle())
                .build();

        Class<? extends ListenableWorker> workerClass = config.isBackground() ?
                WallpaperUpdaterBackgroundJob.class : WallpaperUpdaterForegroundJob.class;
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(workerClass)
                .setInputData(inputData);
        // Below Android 12 expedited work needs foreground info, which the workers do not give.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest oneTimeWorkRequest = builder.build();

        WorkManager.getInstance(context)
                .enqueue(oneTimeWorkRequest);
    }

    /**
     * Any exception from updateWallpaper is recorded in Crashlytics with the user id and then
     * rethrown to the caller. wallpaper_finish is logged whenever updateWallpaper returns,
     * including its early returns on a missing photo, a failed load or a failed set.
     */
    public void doStuff() {
        try {
            mAuth = FirebaseAuth.getInstance();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.setUserId(mAuth == null ? null : mAuth.getUid());

            mFirebaseAnalytics.logEvent("wallpaper_start", null);
            updateWallpaper(inputData);
            mFirebaseAnalytics.logEvent("wallpaper_finish", null);
        } catch (Exception e) {
            crashlytics.setUserId(mAuth != null ? mAuth.getUid() : null);
            crashlytics.recordException(e);
            throw e;
        }
    }

    /**
     * Same check without override, so the recency and already-set guards apply.
     */
    public static void checkIfUpdateNeeded(Context context, SummaryData summaryData, boolean isBackground) {
        checkIfUpdateNeeded(context, summaryData, isBackground, false);
    }

    /**
     * Returns without scheduling when no source is configured, auto update is off, the mode is
     * neither random nor latest, or a guard finds nothing to do. isOverride skips those guards, so
     * a photo is scheduled even if it is current.
     */
    public static void checkIfUpdateNeeded(Context context, SummaryData summaryData, boolean isBackground, boolean isOverride) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String wPref = pref.getString("wallpaper_mode", "latest");
        Set<PhotoType> photoTypes = Utils.getWallpaperSource(pref);
        if (photoTypes.size() == 0) {
            Log.d(TAG, "No configured source for wallpaper");
            return;
        }

        String currentPhoto = pref.getString("wallpaper_current_photo", null);
        Photo currentPhotoObj = Photo.fromJson(currentPhoto);

        boolean autoUpdate = pref.getBoolean("wallpaper_auto_update", false);
        // A missing key defaults to now, so in random mode a first check waits a full interval
        // before updating.
        long lastUpdated = pref.getLong("wallpaper_last_updated", System.currentTimeMillis());

        // The interval is stored as a string, so a non-numeric value makes parseInt throw
        // NumberFormatException.
        int updateInterval = Integer.parseInt(pref.getString(
                "wallpaper_update_interval", Integer.toString(Constants.MILLIS_IN_DAY)));

        if (!autoUpdate) {
            Log.d(TAG, "Auto update not enabled. Nothing to do");
            return;
        }

        Photo wallpaper = null;
        if (wPref.equals("random")) {
            Log.d(TAG, "Wallpaper source set to random. Checking if update required.");
            // Due once now reaches lastUpdated plus the interval minus the
            // Constants.MILLIS_IN_30_MINS margin, so a check arriving slightly early still
            // updates.
            if (lastUpdated + updateInterval - Constants.MILLIS_IN_30_MINS > System.currentTimeMillis() && !isOverride) {
                Log.d(TAG, "Wallpaper updated recently");
                return;
            }
            // The type is picked among the configured sources; if its count is zero, nextInt
            // throws IllegalArgumentException.
            PhotoType photoType = PhotoType.getRandom(photoTypes);
            SummaryData.PhotoTypeSummaryData photoTypeSummary =
                    summaryData.getForPdType(photoType);
            // Picks a count from 1 to count within the chosen type, as photo counts run 1..N.
            int index = new Random().nextInt(photoTypeSummary.getCount()) + 1;
            wallpaper = new Photo(photoType, index);
        } else if (wPref.equals("latest")) {
            if (!summaryData.hasSomethingChanged() && !isOverride) {
                Log.d(TAG, "Wallpaper set to latest but nothing has changed.");
                return;
            }

            // In latest mode the photo is the newest of the configured types, identified by its
            // type and its count used as the index.
            SummaryData.PhotoTypeSummaryData photoTypeSummary =
                    summaryData.getLatest(photoTypes);
            wallpaper = new Photo(photoTypeSummary.getPdType(), photoTypeSummary.getCount());
        }

        if (wallpaper == null)
            return;

        // Only an explicitly stored last-update time of zero lets the same photo be set again
        // without override.
        if (wallpaper.equals(currentPhotoObj) && !isOverride && lastUpdated != 0) {
            Log.d(TAG, "Requested wallpaper is already set");
            return;
        }

        WallpaperConfig wallpaperConfig = new WallpaperConfig(wallpaper);
        wallpaperConfig.setBackground(isBackground);

        Log.d(TAG, "Starting wallpaper update service.");
        schedule(context, wallpaperConfig);
        Log.d(TAG, "Finished starting wallpaper update service");
    }

    /**
     * Runs on the worker thread and ends every path by logging an analytics event. The pending
     * connectivity retry is cleared first and only re-enabled when this load fails offline.
     */
    protected void updateWallpaper(Data data) {
        Log.i(TAG, "Updating wallpaper.");

        config = WallpaperConfig.fromBundle(data);

        if (config.getPhoto() == null) {
            Log.w(TAG, "Photo specified in config is null for some reason??");
            mFirebaseAnalytics.logEvent("wallpaper_no_config", null);
            return;
        }

        Log.d(TAG, String.format("Config: %s", config.toString()));
        disableConnectivityListener();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // For automatic updates the screen, scroll, background colour and rotation come from
        // preferences and replace what the config carried.
        if (config.getType() == WallpaperUpdateType.AUTO) {
            config.setScreenType(ScreenType.getByCode(Integer.parseInt(pref.getString(
                    "wallpaper_screen", "2"))));
            config.setScroll(pref.getBoolean("wallpaper_scroll", true));
            config.setBgColor(pref.getInt("wallpaper_bg", Color.BLACK));

            int autoRotate = Integer.parseInt(pref.getString("wallpaper_rotate", "0"));
            // Other values leave the configured rotation untouched
            switch (autoRotate) {
                // Preference degrees map to quarter-turn counts later multiplied by 90: 90 becomes
                // 3, so Utils.rotate gets 270, and 270 becomes 1.
                case 0:
                    config.setRotation(0);
                    break;
                case 90:
                    config.setRotation(3);
                    break;
                case 180:
                    config.setRotation(2);
                    break;
                case 270:
                    config.setRotation(1);
                    break;
            }
        }

        Bitmap bmp = getBitmap(config.getPhoto());
        if (bmp == null) {
            Log.d(TAG, "Failed to load data. Can't update the wallpaper at the moment.");
            if (!config.isBackground()) {
                String msg = context.getResources().getString(R.string.wallpaper_update_failed);
                // The base failure message gets a hint only when offline: the data-saver text if
                // background data is restricted (API 24 and up), otherwise the no-internet text.
                if (!Utils.isOnline(context)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);

                    if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            connectivityManager.getRestrictBackgroundStatus() ==
                                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                        msg += " " + context.getResources().getString(
                                R.string.wallpaper_data_saver);
                    } else {
                        msg += " " + context.getResources().getString(R.string.download_no_internet);
                    }
                }
                toastOnUIThread(msg);
            }

            // A retry is armed only for automatic, non-override updates that failed while offline.
            if (config.getType() == WallpaperUpdateType.AUTO && !Utils.isOnline(context) &&
                    !config.isOverride()) {
                enableConnectivityListener();
            }

            mFirebaseAnalytics.logEvent("wallpaper_bmp_null", null);
            return;
        }

        Point desiredDim = Utils.getScreenResolution(context);
        // Whenever the device is not in portrait the x and y of the resolution are swapped.
        if (context.getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_PORTRAIT) {
            desiredDim = new Point(desiredDim.y, desiredDim.x);
        }

        Bitmap rotatedBmp = Utils.rotate(bmp, config.getRotation() * 90);

        // Without scrolling the target is the screen size; with it, the size WallpaperManager asks
        // for.
        Point scroll = desiredDim;
        if (config.isScroll()) {
            Log.d(TAG, "Wallpaper scrolling is enabled.");
            scroll = Utils.getWallpaperDesiredDimensions(WallpaperManager.getInstance(context));
        }

        if (config.getType() == WallpaperUpdateType.AUTO) {
            // Stretch sets a relative crop rectangle whose aspect matches the target. Example:
            // target 1080x1920, bitmap 2000x1000; scaleW 0.54 is below scaleH 1.92, so ratio is
            // 1080/(1.92*2000)=0.28125 and crop 0.359, keeping the middle 28% of the width,
            // 562x1000, the target's aspect.
            if (pref.getBoolean("wallpaper_stretch", true)) {
                float scaleW = scroll.x / (float) rotatedBmp.getWidth();
                float scaleH = scroll.y / (float) rotatedBmp.getHeight();
                if (scaleW > scaleH) {
                    float ratio = scroll.y / (scaleW * rotatedBmp.getHeight());
                    float crop = (1f - ratio) / 2f;
                    RectF rect = new RectF(0f, crop, 1f, 1f - crop);
                    config.setRect(rect);
                } else {
                    float ratio = scroll.x / (scaleH * rotatedBmp.getWidth());
                    float crop = (1f - ratio) / 2f;
                    RectF rect = new RectF(crop, 0f, 1f - crop, 1f);
                    config.setRect(rect);
                }
            } else {
                // Without stretch the whole image is kept and scaled, with the background colour
                // filling any leftover area.
                RectF rect = new RectF(0f, 0f, 1f, 1f);
                config.setRect(rect);
            }
        }

        // Crop uses config's rectangle, which callers supply when the type is not AUTO; the result
        // is rotated by the device rotation only after scaling.
        Bitmap scaledWallpaper = scale(scroll, crop(rotatedBmp));
        Bitmap wallpaper = Utils.rotate(scaledWallpaper, config.getDeviceRotation() * 90);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        // These two capability checks are only logged; the set is attempted regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isAllowed = wallpaperManager.isSetWallpaperAllowed();
            Log.d(TAG, String.format("isSetWallpaperAllowed: %s", isAllowed));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isSupported = wallpaperManager.isWallpaperSupported();
            Log.d(TAG, String.format("isWallpaperSupported: %s", isSupported));
        }

        // From API 24 the screen type selects the home, lock or both flags; earlier versions set
        // only the single system wallpaper.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int wallpaperScreenType;
                switch (config.getScreenType()) {
                    case HOME:
                        wallpaperScreenType = WallpaperManager.FLAG_SYSTEM;
                        break;

                    case LOCK:
                        wallpaperScreenType = WallpaperManager.FLAG_LOCK;
                        break;

                    case BOTH:
                        wallpaperScreenType = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
                        break;

                    default:
                        wallpaperScreenType = 0;
                        break;
                }

                // A returned id of zero is turned into an IOException so it takes the same failure
                // path as a thrown one.
                int id = wallpaperManager.setBitmap(wallpaper, null, true, wallpaperScreenType);
                if (id == 0) {
                    mFirebaseAnalytics.logEvent("wallpaper_id_zero", null);
                    throw new IOException("Wallpaper ID is 0");
                }
            } else {
                wallpaperManager.setBitmap(wallpaper);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to set new wallpaper", e);
            if (!config.isBackground()) {
                toastOnUIThread(context.getResources().getString(R.string.wallpaper_update_failed));
            }
            mFirebaseAnalytics.logEvent("wallpaper_update_fail", null);
            return;
        }

        // Preferences change only after a successful set, so failures leave the last-updated time
        // untouched.
        updateWallpaperPrefs();
        Log.i(TAG, "Wallpaper update successful.");
        mFirebaseAnalytics.logEvent("wallpaper_update_success", null);
    }

    /**
     * Saves the requested photo as JSON before enabling the job (API 21 and up) or receiver; if
     * the photo has no JSON, nothing is enabled.
     */
    private void enableConnectivityListener() {
        Log.d(TAG, "Enabling connectivity listener for future wallpaper update.");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject photoJson = Photo.getJson(config.getPhoto());
        if (photoJson != null) {
            pref.edit().putString("wallpaper_requested_photo",
                    photoJson.toString()).apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ConnectivityChangeJob.enable(context);
            else
                ConnectivityChangeReceiver.enable(context);

            Log.d(TAG, "Finished scheduling future wallpaper update.");
        } else {
            Log.w(TAG, "Failed to get JSON for photo. Can't enable connectivity listener.");
        }
    }

    /**
     * Clears the saved request and disables whichever listener matches the API level, mirroring
     * enableConnectivityListener.
     */
    private void disableConnectivityListener() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("wallpaper_requested_photo").apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ConnectivityChangeJob.disable(context);
        else
            ConnectivityChangeReceiver.disable(context);
    }

    /**
     * Records when and which photo was set, which checkIfUpdateNeeded reads for its recency and
     * already-set guards.
     */
    private void updateWallpaperPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastUpdateTime = System.currentTimeMillis();

        if (config.getType() == WallpaperUpdateType.AUTO) {
            String wallPref = pref.getString("wallpaper_mode", "latest");

            if (wallPref.equals("random") &&
                    Integer.parseInt(pref.getString("wallpaper_update_interval",
                            Integer.toString(Constants.MILLIS_IN_DAY))) == Constants.MILLIS_IN_DAY) {
                Log.d(TAG, "Wallpaper set to autoupdate random image daily.");
                // set lastUpdateTime to 6 am today, or 6 am yesterday if it is before 4 am
                int offset = TimeZone.getDefault().getRawOffset();
                DateTime now = new DateTime().withZone(DateTimeZone.forOffsetMillis(offset));
                DateTime dateTimeToUse = now;
                if (now.getHourOfDay() < 4) {
                    dateTimeToUse = now.minusDays(1);
                }
                dateTimeToUse = dateTimeToUse.withTime(6, 0, 0, 0);
                lastUpdateTime = dateTimeToUse.getMillis();
            }
        }

        Log.d(TAG, String.format("Setting wallpaper last update time. Photo: %s, LastUpdateTime: %s",
                config.getPhoto().toString(), lastUpdateTime));

        JSONObject photoJson = Photo.getJson(config.getPhoto());
        if (photoJson != null) {
            SharedPreferences.Editor editor = pref.edit()
                    .putLong("wallpaper_last_updated", lastUpdateTime);

            // An override photo is stored under its own key and leaves the current photo
            // unchanged; a normal update stores the current photo and drops any override.
            if (config.isOverride())
                editor.putString("wallpaper_override", photoJson.toString());
            else {
                editor.putString("wallpaper_current_photo", photoJson.toString())
                        .remove("wallpaper_override");
            }

            editor.apply();
        } else {
            Log.w(TAG, "Failed to get JSON for photo. Can't save current wallpaper in preference.");
        }
    }

    /**
     * Returns null if the loader produced no data; the background flag is passed on to the loader.
     */
    private Bitmap getBitmap(Photo photo) {
        DataLoader loader = new DataLoader<>(context, context);
        loader.setBackgroundTask(config.isBackground());
        LoadedData wallpaper = loader.loadData(photo);

        if (wallpaper == null)
            return null;

        return wallpaper.getBmp();
    }

    /**
     * Place scaled bitmap on top of blank bitmap with dimension of destination screen
     *
     * @param dim The destination screen dimension
     * @param bmp The bitmap to be placed on a blank bitmap
     * @return bmp with blank bitmap as background
     */
    private Bitmap getBitmapWithBg(Point dim, Bitmap bmp) {
        Log.d(TAG, "Getting bitmap with background.");

        // The canvas is the full target size, filled with the configured colour first. Example:
        // dim 1080x1920 and bmp 1080x608 give bmpX 0 and bmpY 960-304=656, centring the image.
        Bitmap wallpaper = Bitmap.createBitmap(dim.x, dim.y, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(config.getBgColor());
        Canvas canvas = new Canvas(wallpaper);
        int centerX = dim.x / 2;
        int bmpX = centerX - bmp.getWidth() / 2;
        int centerY = dim.y / 2;
        int bmpY = centerY - bmp.getHeight() / 2;
        canvas.drawBitmap(bmp, bmpX, bmpY, null);
        return wallpaper;
    }

    /**
     * Scale bitmap to the destination dimension.
     *
     * @param dim The destination dimension
     * @param bmp The bitmap to be scaled
     * @return Possibly scaled bitmap
     */
    private Bitmap scale(Point dim, Bitmap bmp) {
        // The fitted size comes from Utils.getScaledDimension; the scaled image is then centred on
        // a background of the full target size.
        Point point = Utils.getScaledDimension(new Point(bmp.getWidth(), bmp.getHeight()), dim);
        bmp = Bitmap.createScaledBitmap(bmp, point.x, point.y, true);
        return getBitmapWithBg(dim, bmp);
    }

    private Bitmap crop(Bitmap bmp) {
        // The crop rectangle is relative (0..1) to the bitmap size
        RectF cropRect = config.getRect();

        double bmpX = bmp.getWidth();
        double bmpY = bmp.getHeight();

        // Each value is rounded separately, so x plus width can pass the edge by a pixel; the
        // checks below then cut width or height to what remains.
        int x = (int) Math.round(bmpX * cropRect.left);
        int y = (int) Math.round(bmpY * cropRect.top);
        int width = (int) Math.round(bmpX * cropRect.width());
        int height = (int) Math.round(bmpY * cropRect.height());

        if (x + width > bmpX) {
            Log.w(TAG, "Cropping width dimensions are too big");
            crashlytics.log(String.format(Locale.ENGLISH,
                    "Cropping width dimensions are too big, X: %d, W: %d, BmpW: %f",
                    x, width, bmpX));
            width = (int) bmpX - x;
        }

        if (y + height > bmpY) {
            Log.w(TAG, "Cropping height dimensions are too big");
            crashlytics.log(String.format(Locale.ENGLISH,
                    "Cropping height dimensions are too big, Y: %d, H: %d, BmpH: %f",
                    y, height, bmpY));
            height = (int) bmpY - y;
        }

        // The clamped region always ends inside the bitmap, as createBitmap requires.
        return Bitmap.createBitmap(bmp, x, y, width, height);
    }

    private void toastOnUIThread(String msg) {
        // Toasts must be shown on the main thread, and this runs on a worker thread, so the toast
        // is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }
}
