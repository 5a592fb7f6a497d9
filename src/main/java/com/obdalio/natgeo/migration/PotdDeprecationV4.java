/*
 * Migration step 4 removes the POTD photo type from the wallpaper source set, the notification
 * set, the current wallpaper photo and each widget's source set. Wallpaper and widget source sets
 * that become empty fall back to the YS type, so they still name a source. The notification set
 * may become empty. All steps share one try block, so an exception at any point skips the
 * remaining steps and is only logged.
 */
package com.obdalio.natgeo.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.widget.WidgetUpdaterHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PotdDeprecationV4 implements Migrator {
    private static final String TAG = "PotdDeprecationV3";
    private final WeakReference<Context> context;

    PotdDeprecationV4(Context context) {
        this.context = new WeakReference<>(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void doMigration() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());

            if(prefs.contains("wallpaper_source")){
                // If the key holds a non-set value, getStringSet throws, which jumps to the outer
                // catch and skips every later step.
                Set<String> source = prefs.getStringSet("wallpaper_source", null);
                if(source != null) {
                    if (source.contains(PhotoType.POTD.getCode())) {

                        // Remove potd from wallpaper source
                        Set<String> newSource = new HashSet<>(source);
                        // The set returned by getStringSet must not be modified, so a copy is
                        // edited. For example, a source holding only POTD becomes empty here and
                        // is then replaced by YS.
                        newSource.remove(PhotoType.POTD.getCode());

                        // If it is now empty for wallpaper source, use the your shot photos
                        if(newSource.size() == 0)
                            newSource.add(PhotoType.YS.getCode());

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet("wallpaper_source", newSource);
                        editor.apply();
                    }
                }
            }

            // Update the notifications
            if(prefs.contains("notifications")) {
                // Notifications are a set at this point because step 2 converted the old string.
                // No fallback is added, so removing the only entry stores an empty set.
                Set<String> notifications = prefs.getStringSet("notifications", null);
                if(notifications != null){
                    if(notifications.contains(PhotoType.POTD.getCode())){
                        // Remove the potd
                        Set<String> newNotifications = new HashSet<>(notifications);
                        newNotifications.remove(PhotoType.POTD.getCode());

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet("notifications", newNotifications);
                        editor.apply();
                    }
                }
            }

            if(prefs.contains("wallpaper_current_photo")){
                String photoJson = prefs.getString("wallpaper_current_photo", null);
                // The stored JSON is parsed only to read the photo type. A null result from
                // fromJson leaves the key in place.
                Photo photo = Photo.fromJson(photoJson);

                if(photo != null && photo.getType() == PhotoType.POTD){
                    // Remove the current wallpaper photo if it is a potd
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("wallpaper_current_photo");
                    editor.apply();
                }
            }

            // Each widget has its own preferences from Utils.getWidgetSharedPreferences. Its
            // source set gets the same POTD removal and YS fallback as the wallpaper source.
            for(int widgetId : WidgetUpdaterHelper.getAllWidgetIds(context.get())) {

                SharedPreferences prefs2 = Utils.getWidgetSharedPreferences(context.get(), widgetId);
                // The editor is applied only when the set changes; otherwise it is left unused.
                SharedPreferences.Editor editor = prefs2.edit();

                if(prefs2.contains("widget_config_source")) {
                    // Update the widget sources
                    Set<String> widgetConfig = prefs2.getStringSet("widget_config_source", null);
                    if(widgetConfig != null) {
                        if (widgetConfig.contains(PhotoType.POTD.getCode())) {

                            // Remove potd from widget config
                            Set<String> newConfig = new HashSet<>(widgetConfig);
                            newConfig.remove(PhotoType.POTD.getCode());

                            // If it is now empty for widget source, use the your shot photos
                            if (newConfig.size() == 0)
                                newConfig.add(PhotoType.YS.getCode());

                            editor.putStringSet("widget_config_source", newConfig);
                            editor.apply();
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "YourShotV2 migrator failed to complete");
        }
    }

    @Override
    public int getVersion() {
        return 4;
    }
}
