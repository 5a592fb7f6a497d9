/*
 * Reacts to Firebase data messages that force cached content to reload. FORCE_RELOAD_ALL sets a
 * new cache_random_key, deletes the whole cache directory, marks the wallpaper and every widget
 * showing any photo as stale, and starts a fresh summary data load. FORCE_RELOAD_PHOTO parses a
 * photo from its value, deletes that photo's data file for each Language, and marks only the
 * wallpaper and widgets showing that photo. Marking means setting the stored last-updated time to
 * 0. When a message carries both keys FORCE_RELOAD_ALL wins, and any exception is logged and
 * dropped.
 */
package com.obdalio.natgeo.background;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.Language;
import com.obdalio.natgeo.loader.SummaryDataLoaderExecutor;
import com.obdalio.natgeo.widget.WidgetUpdaterHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

  private static final String TAG = "MessagingService";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.i(TAG, String.format("Received Firebase message. To: %s", remoteMessage.getTo()));

    try {
      Map<String, String> data = remoteMessage.getData();
      if (data.containsKey("FORCE_RELOAD_ALL")) {
        // Update the random key.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The current time becomes the new key, so the key changes with each forced reload.
        sharedPrefs.edit().putLong("cache_random_key", System.currentTimeMillis()).apply();

        // Delete all cache data
        deleteRecursive(this.getApplicationContext().getCacheDir());

        // Force wallpaper and widget to reload at some point.
        forceWallpaperReload(null);
        forceWidgetReload(null);

        // Load summary data.
        final SummaryDataLoaderExecutor loaderExecutor = new SummaryDataLoaderExecutor(this);
        loaderExecutor.setBackgroundTask();
        loaderExecutor.executeAsync(summaryData -> {/*Ignore*/}, null);
      } else if (data.containsKey("FORCE_RELOAD_PHOTO")) {
        // A value that doesn't parse as a photo ends handling of this message with nothing
        // deleted.
        final Photo photo = Photo.fromJson(data.get("FORCE_RELOAD_PHOTO"));
        if (photo == null) {
          Log.w(TAG, "Failed to parse photo from FORCE_RELOAD_PHOTO key");
          return;
        }

        Log.i(TAG, String.format("Force reload received. Date: %s", photo));
        Log.i(TAG, "Deleting data for date");

        // Each language keeps its own data file for the photo, so the loop removes all of them.
        for (Language l : Language.values()) {
          File f = Utils.getDataFile(this, photo, l);
          if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
          }
        }

        // Force wallpaper and widget to reload at some point.
        forceWallpaperReload(photo);
        forceWidgetReload(photo);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to process Firebase Message.", e);
    }
  }

  /**
   * A null photo matches any current wallpaper photo, while a given photo matches only an equal
   * one; with no saved current photo, nothing changes.
   */
  private void forceWallpaperReload(Photo photo) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    Photo currentPhotoWallpaper = Photo.fromJson(sharedPrefs.getString("wallpaper_current_photo", null));

    if (currentPhotoWallpaper == null) {
      return;
    }

    // set last updated to 0, this will force the wallpaper to be reloaded.
    if (photo == null || currentPhotoWallpaper.equals(photo)) {
      Log.i(TAG, "Resetting wallpaper current time");

      sharedPrefs
          .edit()
          .putLong("wallpaper_last_updated", 0L)
          .apply();
    }
  }

  /**
   * Each widget has its own preferences file, and the same null-or-equal rule as for the wallpaper
   * decides which widgets are reset.
   */
  private void forceWidgetReload(Photo photo) {
    for (int appWidgetId : WidgetUpdaterHelper.getAllWidgetIds(this)) {
      SharedPreferences sharedPrefs = Utils.getWidgetSharedPreferences(this, appWidgetId);

      Photo currentPhotoWidget = Photo.fromJson(sharedPrefs.getString("widget_config_current", null));
      if (currentPhotoWidget == null) {
        continue;
      }

      if (photo == null || currentPhotoWidget.equals(photo)) {
        Log.i(TAG, String.format("Resetting widget current time. WidgetId: %d", appWidgetId));

        sharedPrefs
            .edit()
            .putLong("widget_config_last_updated", 0L)
            .apply();
      }
    }
  }

  /**
   * Deletes depth-first so each directory is already empty when its own delete runs. It also
   * attempts to delete the starting directory itself, and ignores any failed delete.
   */
  private void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory == null)
      return;

    if (fileOrDirectory.isDirectory()) {
      File[] children = fileOrDirectory.listFiles();
      if (children != null)
        for (File child : children)
          deleteRecursive(child);
    }

    fileOrDirectory.delete();
  }
}
