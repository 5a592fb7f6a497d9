/*
 * Schedules a persisted, periodic JobScheduler job that asks for a background wallpaper update
 * each time it runs. enable builds the job under one fixed id and requires any network, or an
 * unmetered network when the WiFi-only setting is on; disable cancels that same id. The network
 * requirement is read only when enable runs. When the job runs, it reads the photo saved under
 * wallpaper_requested_photo in the default preferences. Without a photo it stops; with one, it
 * hands a background WallpaperConfig to WallpaperUpdaterHelper.schedule.
 */
package com.obdalio.natgeo.background;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.wallpaper.WallpaperConfig;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterHelper;

/**
 * Job to replace the connectivityChangeBroadcastReceiver.
 * This provides pretty much the same thing as the receiver.
 */
public class ConnectivityChangeJob extends JobService {

  /**
   * enable and disable share this id, and scheduling again with the same id replaces the earlier
   * job rather than adding a second one.
   */
  private static final int WALLPAPER_CONNECTIVITY_UPDATE_JOB = 0;

  private static final String TAG = "ConnectivityChangeJob";

  public static void enable(Context context) {
    Log.d(TAG, "Scheduling job.");

    int requiredNetwork = JobInfo.NETWORK_TYPE_ANY;
    if (Utils.isSettingWifiOnly(context)) {
      Log.d(TAG, "Setting unmetered network requirement.");
      requiredNetwork = JobInfo.NETWORK_TYPE_UNMETERED;
    }

    ComponentName componentName = new ComponentName(context, ConnectivityChangeJob.class);
    // setPersisted keeps the job across device reboots, which the platform only allows when the
    // app holds the boot-completed permission.
    JobInfo jobInfo = new JobInfo.Builder(WALLPAPER_CONNECTIVITY_UPDATE_JOB, componentName)
        .setRequiredNetworkType(requiredNetwork)
        .setPersisted(true)
        .setPeriodic(1000)
        .build();

    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    scheduler.schedule(jobInfo);

    Log.d(TAG, "Finished scheduling job.");
  }

  public static void disable(Context context) {
    Log.d(TAG, "Disabling job.");

    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    scheduler.cancel(WALLPAPER_CONNECTIVITY_UPDATE_JOB);

    Log.d(TAG, "Finished disabling job.");
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    Log.d(TAG, "Starting ConnectivityChange job.");
    Context context = this;

    Photo photo = Photo.fromJson(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("wallpaper_requested_photo", null));
    if (photo == null) {
      Log.w(TAG, "No photo has been set to update wallpaper with.");
      // Returning false tells the scheduler that no work is still running, so jobFinished isn't
      // needed on this path.
      return false;
    } else {
      Log.d(TAG, "Scheduling future wallpaper update.");
      WallpaperConfig requestedConfig = new WallpaperConfig(photo);
      requestedConfig.setBackground(true);
      WallpaperUpdaterHelper.schedule(context, requestedConfig);
      Log.d(TAG, "Finished scheduling future wallpaper update.");
    }

    // Passing false asks the scheduler not to retry this run; the false returned below also
    // reports that nothing is pending.
    jobFinished(params, false);

    Log.d(TAG, "ConnectivityChange job finished.");
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    Log.d(TAG, "Prematurely stopping ConnectivityChange job.");
    // Returning true asks the scheduler to run the job again later if it was stopped before
    // finishing.
    return true;
  }
}
