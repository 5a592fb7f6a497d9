/*
 * Receiver component that asks for a background wallpaper update, using the photo saved under
 * wallpaper_requested_photo, when connectivity changes. enable and disable switch the component on
 * or off through PackageManager. onReceive calls disable itself when no photo is saved, so the
 * receiver stays off until enable is called again. An update is scheduled only when the device is
 * online and, under the WiFi-only setting, WiFi is connected; in every other case the broadcast is
 * ignored and the receiver stays enabled.
 */
package com.obdalio.natgeo.background;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.wallpaper.WallpaperConfig;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterHelper;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

  private static final String TAG = "ConnectivityChangeRec";

  public static void enable(Context context) {
    ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
    PackageManager pm = context.getPackageManager();
    // Flags of 0, rather than DONT_KILL_APP, let the platform stop the app's process when the
    // enabled state changes.
    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
  }

  public static void disable(Context context) {
    Log.d(TAG, "Disabling connectivity broadcast receiver.");
    ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
    PackageManager pm = context.getPackageManager();
    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Connectivity state has changed.");

    // Broadcasts with any other action leave the receiver state unchanged.
    if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      Log.w(TAG, "Broadcast Receiver Intent Action not as expected.");
      return;
    }

    Photo photo = Photo.fromJson(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("wallpaper_requested_photo", null));
    if (photo == null) {
      Log.w(TAG, "No photo has been set to update wallpaper with.");
      disable(context);
    } else if (Utils.isOnline(context)) {
      Log.d(TAG, "Device is online.");

      if (Utils.isSettingWifiOnly(context) && Utils.isWifiDisconnected(context)) {
        Log.d(TAG, "App is set to WiFi only but WiFi isn't connected.");
        // Returning without disabling keeps the receiver on, so a later switch to WiFi can still
        // trigger the update.
        return;
      }

      Log.d(TAG, "Scheduling future wallpaper update.");
      WallpaperConfig requestedConfig = new WallpaperConfig(photo);
      requestedConfig.setBackground(true);
      WallpaperUpdaterHelper.schedule(context, requestedConfig);
      Log.d(TAG, "Finished scheduling future wallpaper update.");
    }
  }
}
