/*
 * Enqueues and performs a one-off load of the latest summary data, then refreshes the wallpaper,
 * widgets and notifications from it. schedule picks either the background worker, with package and
 * class arguments for the remote worker service, or the foreground worker, and enqueues it. Both
 * workers construct this helper and call doStuff. doStuff starts migrations, records analytics
 * events under the Firebase user id, runs the summary loader and reports the outcome through the
 * Callback. A notification is shown for each selected photo type whose count has grown since the
 * previous summary data.
 */
package com.obdalio.natgeo.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.multiprocess.RemoteListenableWorker;
import androidx.work.multiprocess.RemoteWorkerService;

import com.obdalio.natgeo.NotificationHelper;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.SummaryData;
import com.obdalio.natgeo.loader.SummaryDataLoaderExecutor;
import com.obdalio.natgeo.migration.MigratorExecutor;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterHelper;
import com.obdalio.natgeo.widget.WidgetUpdaterHelper;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoadSummaryDataHelper {

  private static final String TAG = "LoadSummaryDataHelper";
  private final Context context;
  private final Data inputData;
  private Tracker mTracker;

  /**
   * Both fields are set in doStuff, and the loader callback reads mFirebaseAnalytics, so doStuff
   * must run before that callback fires.
   */
  FirebaseAnalytics mFirebaseAnalytics;
  FirebaseAuth mAuth;

  public LoadSummaryDataHelper(final Context context, Data inputData) {
    this.context = context;
    this.inputData = inputData;
  }

  public static void schedule(Context context, boolean background) {
    String workerName = RemoteWorkerService.class.getName();
    // The remote service component is named with a fixed package string rather than the context's
    // package.
    ComponentName name = new ComponentName("com.obdalio.natgeo", workerName);

    Data.Builder dataBuilder = new Data.Builder();
    // Only the background worker needs these arguments, which tell RemoteListenableWorker which
    // service to bind and run in; the foreground worker gets empty input data.
    if(background) {
      dataBuilder
          .putString(RemoteListenableWorker.ARGUMENT_PACKAGE_NAME, name.getPackageName())
          .putString(RemoteListenableWorker.ARGUMENT_CLASS_NAME, name.getClassName());
    }
    Data data = dataBuilder.build();

    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(background ? LoadSummaryDataBackgroundJob.class : LoadSummaryDataForegroundJob.class);

    builder.setInputData(data);
    // If expedited quota is exhausted, the request still runs as ordinary work instead of failing.
    // Below Android 12 expedited work needs foreground info, which the workers do not give.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    OneTimeWorkRequest loadSummaryDataRequest = builder.build();

    WorkManager
        .getInstance(context)
        .enqueue(loadSummaryDataRequest);
  }

  /**
   * The callback hears when the load has finished: onFailure when no summary data could be
   * loaded, onResponse once it has been handled.
   */
  public void doStuff(Callback callback) {
    Log.d(TAG, "Starting LoadSummaryDataJob.");
    // Migrations are started without waiting for them, and their completion callback does nothing.
    new MigratorExecutor(context).executeAsync(() -> {/* ignore */});

    Log.d(TAG, "Loading summary data.");

    mAuth = FirebaseAuth.getInstance();
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    // getUid returns null when nobody is signed in, which leaves analytics without a user id.
    mFirebaseAnalytics.setUserId(mAuth.getUid());

    mFirebaseAnalytics.logEvent("load_summary_data_start", null);

    SummaryDataLoaderExecutor loaderExecutor = new SummaryDataLoaderExecutor(context);
    loaderExecutor.setBackgroundTask();
    loaderExecutor.executeAsync(summaryData -> {
      // A null result is how the loader signals failure; the worker's future then completes with
      // this IOException.
      if (summaryData == null) {
        Log.d(TAG, "Failed to load the latest summary data.");
        mFirebaseAnalytics.logEvent("load_summary_data_fail", null);
        callback.onFailure(null, new IOException("Failed to load the latest summary data."));
        return;
      }
      mFirebaseAnalytics.logEvent("load_summary_data_success", null);

      //if there are widgets active or a wallpaper set, update them with the latest data.
      WallpaperUpdaterHelper.checkIfUpdateNeeded(context, summaryData, true);
      WidgetUpdaterHelper.checkIfUpdateNeeded(context, summaryData, true);

      handleNotifications(summaryData);
      // The response is reported only after the wallpaper, widgets and notifications have been
      // handled, so the worker keeps running until then.
      callback.onResponse(null, null);
    }, null, 60, TimeUnit.SECONDS);

    // This event is logged once the load has been handed to the executor, so it can arrive before
    // the success or failure event.
    mFirebaseAnalytics.logEvent("load_summary_data_finish", null);
  }

  /**
   * Reads the notifications string set from the default preferences, where each entry is a
   * PhotoType code, and shows one notification per type whose count went up. For example, a
   * previous count of 4 and a new count of 5 for a type shows a notification with count 5; counts
   * of 5 and 5 show none.
   */
  private void handleNotifications(final SummaryData summaryData) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    Set<String> notifPref = sharedPreferences.getStringSet("notifications", Collections.emptySet());

    if (notifPref == null || notifPref.size() == 0) {
      Log.d(TAG, "No notifications configured");
      return;
    }

    for (String code : notifPref) {
      PhotoType photoType = PhotoType.fromCode(code);

      // Codes that don't map to a type are skipped, and POTD is never notified here.
      if (photoType == null || photoType.equals(PhotoType.POTD)) {
        continue;
      }

      SummaryData.PhotoTypeSummaryData photoTypeSummaryData = summaryData.getForPdType(photoType);
      SummaryData prevSummaryData = summaryData.getPrev();
      if (photoTypeSummaryData == null) {
        Log.d(TAG, "No summary data for photo type");
        continue;
      }

      // If there is no previous data, or the previous data lacks this type, any present count
      // triggers a notification.
      if (prevSummaryData != null) {
        SummaryData.PhotoTypeSummaryData photoTypeSummaryDataPrev = prevSummaryData.getForPdType(photoType);
        if (photoTypeSummaryDataPrev != null && photoTypeSummaryDataPrev.getCount() >= photoTypeSummaryData.getCount()) {
          Log.d(TAG, "Count hasn't changed");
          continue;
        }
      }

      // The notified Photo is built from the type and its new count.
      Photo photo = new Photo(photoType, photoTypeSummaryData.getCount());
      NotificationHelper.showNotification(context, photo);
    }
  }
}
