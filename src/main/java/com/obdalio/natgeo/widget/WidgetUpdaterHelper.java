/*
 * Refreshes the app's home-screen widgets. Static entry points pick the widgets to refresh and
 * call scheduleWidgetUpdate, which packs the widget id and manual flag into a Data and runs a new
 * instance's doStuff on its own thread; the workers build an instance from the same kind of Data.
 * doStuff wraps updateWidget with analytics and crash reporting, and updateWidget reads the
 * widget's settings file, loads summary data and then one photo, and pushes RemoteViews through
 * pushWidgetUpdate or showFailPanel. The update time and photo that pushWidgetUpdate records are
 * what checkIfUpdateNeeded later compares against, and each instance keeps per-run state in
 * loadedData and showingSpinner.
 */
package com.obdalio.natgeo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Data;

import com.obdalio.natgeo.NavDrawerActivity;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.YSActivity;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.Constants;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.DataLoader;
import com.obdalio.natgeo.loader.DataParser;
import com.obdalio.natgeo.loader.LoadedData;
import com.obdalio.natgeo.loader.SummaryData;
import com.obdalio.natgeo.loader.SummaryDataLoader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class WidgetUpdaterHelper {
    /**
     * These keys name the widget id and manual flag both in Data inputs and in the reload Intent's
     * extras, which WidgetBaseReceiver.onReceive reads back.
     */
    public static final String PARAM_WIDGET_ID = "param_widget_id";
    public static final String PARAM_MANUAL = "param_manual";
    private static final String TAG = "WidgetUpdaterHelper";
    private final Context context;
    private final Data inputData;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mAuth;
    /**
     * Set only when a photo has loaded; while it is null, pushWidgetUpdate sends views without
     * recording an update time, so spinner and fail-panel pushes never count as a refresh.
     */
    private LoadedData loadedData = null;
    /**
     * True between pushing the manual spinner and pushing a final view; failures before the photo
     * load replace the view only while it is true, so an automatic update that fails there leaves
     * the last image in place.
     */
    private boolean showingSpinner = false;

    public WidgetUpdaterHelper(Context context, Data inputData) {
        this.context = context;
        this.inputData = inputData;
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale; widget 5 gives JOB-5.
     */
    private static String getJobId(int id) {
        return String.format(Locale.ENGLISH, "JOB-%d", id);
    }

    /**
     * For each widget, decides from its stored mode, interval and current photo whether a refresh
     * is due; isBackground makes the refresh non-manual.
     */
    public static void checkIfUpdateNeeded(Context context, SummaryData summaryData, boolean isBackground) {
        // A widget is skipped when its mode is missing or unknown, and wallpaper info widgets are
        // never refreshed from here since they show no photo.
        for (int widgetId : getAllWidgetIds(context)) {
            SharedPreferences prefs = Utils.getWidgetSharedPreferences(context, widgetId);
            String widgetModeStr = prefs.getString("widget_config_mode", null);
            WidgetType mode = WidgetType.get(widgetModeStr);
            if (mode == null) {
                Log.d(TAG, "Widget mode is null");
                continue;
            }

            if (mode.equals(WidgetType.WALLPAPER_INFO)) {
                Log.d(TAG, "Widget mode is info");
                continue;
            }

            Log.d(TAG, String.format("WidgetId: %d, WidgetMode: %s", widgetId, mode));

            Set<PhotoType> possibleTypes = Utils.getWidgetConfigSource(prefs);
            Photo currentPhoto = Photo.fromJson(prefs.getString("widget_config_current", null));
            long lastUpdateTime = prefs.getLong("widget_config_last_updated", 0);
            // The interval is stored as a string and parsed into the same millisecond scale as the
            // timestamps; a missing one counts as 0, and a non-numeric one throws
            // NumberFormatException out of the loop.
            long updateInterval = Long.parseLong(prefs.getString("widget_config_interval", "0"));

            // Example: with the last update at T and an interval of 3 hours the widget is due from
            // T + 2h30m, so a check at T + 2h45m schedules a refresh and one at T + 2h skips it;
            // with lastUpdateTime 0 the widget is due at once for any ordinary interval.
            if (mode.equals(WidgetType.RANDOM)) {
                // allow the update up to 30 minutes before the interval is due
                if ((lastUpdateTime + updateInterval - Constants.MILLIS_IN_30_MINS) > System.currentTimeMillis()) {
                    Log.d(TAG, "Widget updated recently");
                } else {
                    // A background check passes isManual false, so no spinner is shown and a
                    // failure before the photo load keeps the old image.
                    scheduleWidgetUpdate(context, true, widgetId, !isBackground);
                }
            } else if (mode.equals(WidgetType.LATEST)) {
                // A LATEST widget is considered only when summaryData reports a change, and then
                // the newest photo among its sources is the candidate.
                if (!summaryData.hasSomethingChanged()) {
                    Log.d(TAG, "Widget set to latest but nothing has changed.");
                    continue;
                }

                SummaryData.PhotoTypeSummaryData bestCandidate = summaryData.getLatest(possibleTypes);
                if (bestCandidate == null) {
                    Log.d(TAG, "No data for photo type");
                    continue;
                }
                Photo bestCandidatePhoto = new Photo(bestCandidate.getPdType(), bestCandidate.getCount());

                // The candidate is skipped only when it equals the stored photo and an update time
                // has been recorded, so a widget with no recorded update is refreshed even if the
                // photos match.
                if (bestCandidatePhoto.equals(currentPhoto) && lastUpdateTime != 0) {
                    Log.d(TAG, "Requested widget photo is already set");
                } else {
                    scheduleWidgetUpdate(context, true, widgetId, !isBackground);
                }
            }
        }
    }

    /**
     * The update runs on a new thread so the caller, often a broadcast receiver, returns at once;
     * exceptions, which doStuff has already sent to Crashlytics, are only logged here.
     */
    public static void scheduleWidgetUpdate(final Context context, boolean isOneTime, int widgetId, boolean isManual) {
        Log.d(TAG, String.format("Scheduling WidgetUpdater service. WidgetID: %d", widgetId));

        final Data data = new Data.Builder()
                .putInt(PARAM_WIDGET_ID, widgetId)
                .putBoolean(PARAM_MANUAL, isManual)
                .build();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new WidgetUpdaterHelper(context, data).doStuff();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to update widget", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Every widget, wallpaper info ones included, is refreshed as manual, so photo widgets show
     * the spinner first.
     */
    public static void forceWidgetRefresh(Context context) {
        Log.d(TAG, "Forcing all widgets to update.");
        for (int widgetId : getAllWidgetIds(context)) {
            Log.d(TAG, String.format("Forcing widget update. WidgetId: %d.", widgetId));
            scheduleWidgetUpdate(context, true, widgetId, true);
        }
    }

    /**
     * WidgetV2Receiver ids come first and wallpaper info ids follow, so [3, 7] and [9] give [3, 7,
     * 9]; an empty result means no widgets are placed.
     */
    public static int[] getAllWidgetIds(Context context) {
        Log.d(TAG, "Getting a list of all widget IDs.");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] widgetV2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetV2Receiver.class));
        int[] wallpaperInfoWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetWallpaperInfoReceiver.class));
        int[] allWidgetIds = new int[widgetV2Ids.length + wallpaperInfoWidgetIds.length];
        System.arraycopy(widgetV2Ids, 0, allWidgetIds, 0, widgetV2Ids.length);
        System.arraycopy(wallpaperInfoWidgetIds, 0, allWidgetIds, widgetV2Ids.length, wallpaperInfoWidgetIds.length);

        return allWidgetIds;
    }

    /**
     * The analytics user id is the signed-in uid, or null without one; any exception from
     * updateWidget is recorded in Crashlytics with the same user id and rethrown, so the thread or
     * worker that called doStuff still sees the failure.
     */
    public void doStuff() {
        try {
            mAuth = FirebaseAuth.getInstance();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.setUserId(mAuth == null ? null : mAuth.getUid());
            mFirebaseAnalytics.logEvent("update_widget_start", null);
            updateWidget(inputData);
            mFirebaseAnalytics.logEvent("update_widget_finish", null);
        } catch (Exception e) {
            crashlytics.setUserId(mAuth != null ? mAuth.getUid() : null);
            crashlytics.recordException(e);
            throw e;
        }
    }

    private void updateWidget(Data data) {
        // Without input data the id stays 0 and the update is automatic; a mode missing from
        // settings shows the fail panel at once, with -1 telling showFailPanel to skip its delay.
        int widgetId = 0;
        boolean isManual = false;
        if (data != null) {
            widgetId = data.getInt(PARAM_WIDGET_ID, 0);
            isManual = data.getBoolean(PARAM_MANUAL, false);
        }

        Log.d(TAG, String.format("Reloading widget. WidgetId: %d, IsManual: %b", widgetId, isManual));

        SharedPreferences widgetConfigSharedPrefs = Utils.getWidgetSharedPreferences(context, widgetId);
        String modeStr = widgetConfigSharedPrefs.getString("widget_config_mode", null);
        WidgetType mode = WidgetType.get(modeStr);

        if (mode == null) {
            Log.w(TAG, "WidgetType is null. Can't update widget.");
            mFirebaseAnalytics.logEvent("update_widget_fail1", null);
            showFailPanel(data, -1);
            return;
        }

        // Wallpaper info widgets need no download: their view only opens YSActivity with
        // SHOW_WALLPAPER_PHOTO set, and the method returns before any photo logic.
        if (mode.equals(WidgetType.WALLPAPER_INFO)) {
            Log.w(TAG, "Creating wallpaper info widget.");

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_wallpaper_info);

            // FLAG_IMMUTABLE exists from API 23, so it is added only there; FLAG_UPDATE_CURRENT
            // replaces the extras of a matching PendingIntent.
            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFlags = intentFlags | PendingIntent.FLAG_IMMUTABLE;
            }

            Intent intent = new Intent(context, YSActivity.class);
            intent.putExtra(NavDrawerActivity.SHOW_WALLPAPER_PHOTO, true);

            // CLEAR_TASK takes effect only with NEW_TASK; together they start the activity in a
            // fresh task in place of any existing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Using the widget id as request code keeps each widget's PendingIntent separate,
            // since intents differing only in extras would otherwise map to one PendingIntent.
            views.setOnClickPendingIntent(R.id.widget_wallpaper_info, PendingIntent.getActivity(context, widgetId, intent, intentFlags));

            pushWidgetUpdate(context, widgetId, views);
            Log.w(TAG, "Finished creating wallpaper info widget.");
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_v2);
        // Start of this draw; showFailPanel uses it to keep a manual update's spinner up for at
        // least 500 ms.
        long startWidgetDraw = System.currentTimeMillis();

        // Only manual updates show the spinner, and they push it before any loading so the widget
        // shows progress at once.
        if (isManual) {
            Log.d(TAG, "Changing widget to spinner.");

            views.setViewVisibility(R.id.widget_load_fail_panel, View.GONE);
            views.setViewVisibility(R.id.widget_loading_panel, View.VISIBLE);
            views.setViewVisibility(R.id.widget_image_view, View.GONE);
            views.setViewVisibility(R.id.widget_title, View.GONE);

            pushWidgetUpdate(context, widgetId, views);

            showingSpinner = true;
        }

        Set<PhotoType> possibleTypes = Utils.getWidgetConfigSource(widgetConfigSharedPrefs);
        // A manual update's spinner is replaced by the reload panel before returning.
        if (possibleTypes.size() == 0) {
            Log.d(TAG, "No configured source for widget");
            mFirebaseAnalytics.logEvent("update_widget_fail2", null);
            if (showingSpinner) {
                showFailPanel(data, startWidgetDraw);
            }
            return;
        }

        SummaryDataLoader summaryDataLoader = new SummaryDataLoader(context);
        // Both loaders are told the run is a background task unless it is manual.
        summaryDataLoader.setBackgroundTask(!isManual);
        SummaryData summaryData = summaryDataLoader.loadData();
        if (summaryData == null) {
            Log.w(TAG, "Failed to load summary data. Can't update widget");
            mFirebaseAnalytics.logEvent("update_widget_fail3", null);
            if (showingSpinner) {
                showFailPanel(data, startWidgetDraw);
            }
            return;
        }

        Photo photo;
        if (mode.equals(WidgetType.RANDOM)) {
            PhotoType photoType = PhotoType.getRandom(possibleTypes);
            SummaryData.PhotoTypeSummaryData photoTypeSummaryData = summaryData.getForPdType(photoType);
            // Requiring a count of at least 1 also guards nextInt, which throws
            // IllegalArgumentException for a bound of 0.
            if (photoTypeSummaryData == null || photoTypeSummaryData.getCount() < 1) {
                Log.w(TAG, "No photos for the chosen type");
                if (showingSpinner) {
                    showFailPanel(data, startWidgetDraw);
                }
                return;
            }
            int maxCount = photoTypeSummaryData.getCount();
            // Counts run 1 to maxCount, so with count 10 the pick is in the range 1 to 10.
            int randomCount = new Random().nextInt(maxCount) + 1;
            photo = new Photo(photoType, randomCount);
        } else if (mode.equals(WidgetType.LATEST)) {
            SummaryData.PhotoTypeSummaryData photoTypeSummaryData = summaryData.getLatest(possibleTypes);
            // getLatest gives null when no source has summary data.
            if (photoTypeSummaryData == null) {
                Log.w(TAG, "No summary data for the widget's sources");
                if (showingSpinner) {
                    showFailPanel(data, startWidgetDraw);
                }
                return;
            }
            // The latest photo of the chosen type is identified by its type and its count.
            photo = new Photo(photoTypeSummaryData.getPdType(), photoTypeSummaryData.getCount());
        } else {
            Log.w(TAG, "Unsupported widget mode");
            mFirebaseAnalytics.logEvent("update_widget_fail4", null);
            return;
        }

        DataLoader dataLoader;
        // Only POTD, YS and APOD photos have a loader here; any other type ends the update.
        if (photo.getType().equals(PhotoType.POTD)) {
            dataLoader = new DataLoader<>(context, context);
        } else if (photo.getType().equals(PhotoType.YS)) {
            dataLoader = new DataLoader<>(context, context);
        } else if (photo.getType().equals(PhotoType.APOD)) {
            dataLoader = new DataLoader<>(context, context);
        } else {
            Log.w(TAG, "Unsupported photo type");
            mFirebaseAnalytics.logEvent("update_widget_fail5", null);
            return;
        }

        dataLoader.setBackgroundTask(!isManual);
        loadedData = dataLoader.loadData(photo);

        // A failed automatic update of a RANDOM widget keeps the current image; any other failed
        // load shows the reload panel, even when no spinner was drawn.
        if (loadedData == null && mode.equals(WidgetType.RANDOM) && !isManual) {
            Log.d(TAG, "Failed to load data. Widget is set to random and this is an auto update. NOT showing the reload button");
            mFirebaseAnalytics.logEvent("update_widget_fail6", null);
        } else if (loadedData == null) {
            Log.w(TAG, "Failed to load data. Showing reload button");
            showFailPanel(data, startWidgetDraw);
            mFirebaseAnalytics.logEvent("update_widget_fail7", null);
        } else {
            Log.d(TAG, String.format("Successfully loaded data. Photo: %s", loadedData.getPhoto()));

            Bitmap bitmap = loadedData.getBmp();
            DataParser dataParser = loadedData.getData();

            // The bitmap is scaled to the size Utils.getScaledDimension derives from its own size
            // and the screen resolution before it goes into the RemoteViews.
            Point reqSize = new Point(bitmap.getWidth(), bitmap.getHeight());
            Point screenSize = Utils.getScreenResolution(context);
            Point adjustedSize = Utils.getScaledDimension(reqSize, screenSize);

            views.setImageViewBitmap(R.id.widget_image_view, Bitmap.createScaledBitmap(bitmap, adjustedSize.x, adjustedSize.y, true));

            String title = dataParser.getTitle(null);
            if (title != null) {
                // On API 24 and up fromHtml takes a mode; FROM_HTML_MODE_LEGACY matches the
                // one-argument form used below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    views.setTextViewText(R.id.widget_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    views.setTextViewText(R.id.widget_title, Html.fromHtml(title));
                }
            }

            views.setViewVisibility(R.id.widget_load_fail_panel, View.GONE);
            views.setViewVisibility(R.id.widget_loading_panel, View.GONE);
            views.setViewVisibility(R.id.widget_image_view, View.VISIBLE);
            // The title shows only when the photo has one and the widget's show-title setting,
            // true by default, allows it.
            views.setViewVisibility(R.id.widget_title, title != null && widgetConfigSharedPrefs.getBoolean("widget_config_show_title", true) ? View.VISIBLE : View.GONE);

            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFlags = intentFlags | PendingIntent.FLAG_IMMUTABLE;
            }

            // Tapping the image opens the activity of the photo's type with the photo as JSON in
            // INITIAL_PHOTO, kept per widget by the request code as above.
            Intent intent = new Intent(context, photo.getType().getActivityClass());
            String json = Photo.getJson(photo).toString();
            intent.putExtra(NavDrawerActivity.INITIAL_PHOTO, json);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            views.setOnClickPendingIntent(R.id.widget_image_view, PendingIntent.getActivity(context, widgetId, intent, intentFlags));

            Log.d(TAG, "Successfully placed image in widget view.");
            // loadedData is set, so this push also records the update time and photo that
            // checkIfUpdateNeeded reads.
            pushWidgetUpdate(context, widgetId, views);
            showingSpinner = false;
            Log.d(TAG, "Finished widget update.");
            mFirebaseAnalytics.logEvent("update_widget_success", null);
        }
    }

    /**
     * Sends the views for one widget; when a photo has loaded, the stored current photo is taken
     * from loadedData together with the current time.
     */
    private void pushWidgetUpdate(Context context, int widgetId, RemoteViews views) {
        Log.d(TAG, String.format("Pushing widget update. LoadedDataNull: %b", loadedData == null));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, views);

        if (loadedData != null) {
            long time = System.currentTimeMillis();
            Log.d(TAG, String.format("Setting widget last update time. WidgetId: %d, Photo: %s, LastUpdateTime: %s", widgetId, loadedData.getPhoto(), time));
            SharedPreferences sharedPreferences = Utils.getWidgetSharedPreferences(context, widgetId);
            sharedPreferences.edit().putLong("widget_config_last_updated", time).putString("widget_config_current", Photo.getJson(loadedData.getPhoto()).toString()).apply();
        }

        Log.d(TAG, "Finished processing widget push.");
    }

    /**
     * Replaces the widget with the reload panel, whose button broadcasts to WidgetV2Receiver with
     * the widget id and original manual flag, the extras WidgetBaseReceiver.onReceive turns into a
     * new update.
     */
    private void showFailPanel(Data data, long previousWidgetDraw) {
        // Without data the widget id is unknown, so nothing is shown.
        if (data == null) {
            Log.d(TAG, "Bundle is null. I don't know which widget to update.");
            return;
        }
        int widgetId = data.getInt(PARAM_WIDGET_ID, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_v2);

        views.setViewVisibility(R.id.widget_load_fail_panel, View.VISIBLE);
        views.setViewVisibility(R.id.widget_loading_panel, View.GONE);
        views.setViewVisibility(R.id.widget_image_view, View.GONE);
        views.setViewVisibility(R.id.widget_title, View.GONE);

        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlags = intentFlags | PendingIntent.FLAG_IMMUTABLE;
        }

        Intent intent = new Intent(context, WidgetV2Receiver.class);
        Bundle extras = new Bundle();
        extras.putInt(PARAM_WIDGET_ID, widgetId);
        extras.putBoolean(PARAM_MANUAL, data.getBoolean(PARAM_MANUAL, false));
        intent.putExtras(extras);

        views.setOnClickPendingIntent(R.id.widget_reload_btn, PendingIntent.getBroadcast(context, widgetId, intent, intentFlags));

        // The spinner stays visible for at least 500 ms: a spinner drawn 200 ms ago means a 300 ms
        // sleep on this update's thread before the panel is pushed, while -1 from an update with
        // no draw time skips the wait.
        long timeElapsedSinceDraw = System.currentTimeMillis() - previousWidgetDraw;
        if (timeElapsedSinceDraw < 500 && previousWidgetDraw != -1) {
            SystemClock.sleep(500 - timeElapsedSinceDraw);
            Log.w(TAG, "Showing reload button after delay");
            pushWidgetUpdate(context, widgetId, views);
            showingSpinner = false;
        } else {
            Log.w(TAG, "Showing reload button");
            pushWidgetUpdate(context, widgetId, views);
            showingSpinner = false;
        }
    }
}
