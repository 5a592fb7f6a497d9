/*
 * Migration step 2 moves preferences from single-choice keys to mode and source-set keys. It turns
 * the notification string into a set, copies the old wallpaper mode and seeds a default source. It
 * then rewrites each widget's keys, including its current photo, and removes superseded keys and
 * old cache files. Each widget update has its own try block, so one failing widget does not stop
 * the others. Any other exception ends the step and is only logged.
 */
package com.obdalio.natgeo.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.Constants;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.widget.WidgetUpdaterHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class YourShotMigratorV2 implements Migrator {
    private static final String TAG = "YourShotMigratorV2";
    private final WeakReference<Context> context;

    YourShotMigratorV2(Context context) {
        this.context = new WeakReference<>(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void doMigration() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());

            // Handle the notifications
            updateNotifications(prefs);

            // New keys are written only when absent, so existing values are kept. The old
            // wallpaper_latest value, or "latest", becomes the mode, and the source defaults to
            // {"potd"}.
            SharedPreferences.Editor editor = prefs.edit();

            // Migrate the wallpaper mode
            if(!prefs.contains("wallpaper_mode"))
                editor.putString("wallpaper_mode", prefs.getString("wallpaper_latest", "latest"));

            // Migrate the wallpaper source
            if(!prefs.contains("wallpaper_source"))
                editor.putStringSet("wallpaper_source", new HashSet<>(Collections.singletonList("potd")));

            editor.apply();

            // For the existing widgets
            for(int widgetId : WidgetUpdaterHelper.getAllWidgetIds(context.get())) {
                SharedPreferences prefs2 = Utils.getWidgetSharedPreferences(context.get(), widgetId);
                try {
                    // updateWidgetPref reads widget_config_type and widget_config_current_date, so
                    // it must run before deletePrefs removes them below.
                    updateWidgetPref(prefs2);
                } catch (Exception ex) {
                    Log.w(TAG, String.format(Locale.ENGLISH, "Failed to update widget. WidgetId: %d", widgetId));
                }

                // Clean up old widget data
                deletePrefs(prefs2,
                        "widget_config_type",
                        "widget_config_date",
                        "widget_config_current_date");
            }

            // Clean up old data
            deletePrefs(prefs,
                    "wallpaper_latest",
                    "dd_latest_date",
                    "dd_latest_date");

            // Remove the file cache data for the old system
            Log.d(TAG, "Cleaning up old data files");
            // Only entries whose names start with 1-, 2- or 3- are removed, so the json directory
            // itself stays.
            File cacheDir = new File(context.get().getCacheDir() + "/json/");
            deleteRecursive(cacheDir);
        } catch (Exception e) {
            Log.e(TAG, "YourShotV2 migrator failed to complete");
        }
    }

    /**
     * The values "potd" and "both" become the set {"potd"}; any other string, including the empty
     * default, removes the key. If the key already holds a set, getString throws a
     * ClassCastException and the catch removes the key too.
     */
    private void updateNotifications(SharedPreferences prefs){
        try{
            String notifications = prefs.getString("notifications", "");

            // If they are set to get any type of notifications, make the new preference potd
            if(notifications != null && (notifications.equals("potd") || notifications.equals("both"))){
                prefs.edit().putStringSet("notifications", new HashSet<>(Collections.singletonList("potd"))).apply();
            } else {
                // If it was anything else, remove it
                if(prefs.contains("notifications"))
                    prefs.edit().remove("notifications").apply();
            }

        } catch (Exception ex){
            Log.w(TAG, "Failed to update notifications. Removing instead");
            // Verify the pref is removed
            if(prefs.contains("notifications"))
                prefs.edit().remove("notifications").apply();
        }
    }

    /**
     * All changes go through one editor applied at the end, and existing new-format keys are never
     * overwritten. If there is no stored current date, no current photo is written.
     */
    private void updateWidgetPref(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();

        // Migrate the widget mode
        if(!prefs.contains("widget_config_mode"))
            editor.putString("widget_config_mode", prefs.getString("widget_config_type", "latest"));

        // Migrate the widget source
        if(!prefs.contains("widget_config_source"))
            editor.putStringSet("widget_config_source", new HashSet<>(Collections.singletonList("potd")));

        // Migrate the widget photo to the new format
        if(!prefs.contains("widget_config_current")) {
            String dateStr = prefs.getString("widget_config_current_date", null);
            if(dateStr != null){
                DateTime date = Utils.stringToDate(dateStr);
                // The photo index counts days from Constants.EARLIEST_PHOTO_DATE starting at 1. A
                // widget dated on that day gets 1, and one dated two days later gets 3.
                int days = Days.daysBetween(Constants.EARLIEST_PHOTO_DATE, date).getDays() + 1;
                editor.putString("widget_config_current", Photo.getJson(new Photo(PhotoType.POTD, days)).toString());
            }
        }

        editor.apply();
    }

    /**
     * Collects every removal in one editor and applies it once; keys that are not present are
     * skipped.
     */
    private void deletePrefs(SharedPreferences prefs, String... keys){
        SharedPreferences.Editor editor = prefs.edit();
        for(String key : keys){
            if(prefs.contains(key))
                editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Children are visited first. A directory is deleted only when its name has one of the listed
     * prefixes and it is empty by then, since File.delete fails on a non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if(!fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);


        if(fileOrDirectory.getName().startsWith("1-") || fileOrDirectory.getName().startsWith("2-") || fileOrDirectory.getName().startsWith("3-"))
            fileOrDirectory.delete();
    }

    @Override
    public int getVersion() {
        return 2;
    }


}
