package com.obdalio.natgeo.wallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.SummaryData;
import com.obdalio.natgeo.loader.SummaryDataLoaderExecutor;

import java.util.Random;

public class TriggerWallpaperUpdate extends Activity {
  private static final String TAG = "TriggerRandomWallpaper";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    new SummaryDataLoaderExecutor(this).executeAsync((sdd) -> {
      // Pick a random section of photos.
      SharedPreferences sharedPref =
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      // Falls back to the photo of the day when no random type can be picked from the configured
      // source.
      PhotoType type = PhotoType.getRandom(Utils.getWallpaperSource(sharedPref));
      if (type == null) {
        type = PhotoType.POTD;
      }

      // Pick a random photo start point.
      SummaryData.PhotoTypeSummaryData ptsd = sdd.getForPdType(type);
      // Random.nextInt throws if the count is zero or negative, so this assumes the chosen section
      // has at least one photo. Photo counts run 1..N.
      int start = new Random().nextInt(ptsd.getCount()) + 1;
      Photo photo = new Photo(type, start);
      Log.d(TAG, String.format("Setting random wallpaper. Photo: %s", photo));

      // Set the wallpaper.
      WallpaperConfig config = new WallpaperConfig(photo);
      // Marks this as an override and a background update so the scheduled job treats it
      // differently from an editor request.
      config.setOverride(true);
      config.setBackground(true);
      WallpaperUpdaterHelper.schedule(getApplicationContext(), config);
      Toast.makeText(getApplicationContext(), R.string.wallpaper_update_started,
          Toast.LENGTH_SHORT).show();
      // The activity has no layout of its own; it finishes as soon as the update is scheduled.
      finish();
    }, this);
  }
}
