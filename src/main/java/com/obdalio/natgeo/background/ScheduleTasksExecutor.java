/*
 * Registers two repeating broadcast alarms: one that sends LoadLatestDataReceiver roughly every
 * hour and one that sends CleanupReceiver weekly on Sunday at 06:00 local time. The work runs on
 * this instance's single worker thread, and the caller's Callback is then posted to the main
 * thread. Each scheduling method first probes for a matching PendingIntent with FLAG_NO_CREATE and
 * returns early if one exists, so calling executeAsync again does not move an alarm that is
 * already set. Both alarms use request code 0, but their intents target different receiver
 * classes, so the two PendingIntents never match each other.
 */
package com.obdalio.natgeo.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to schedule all the regular background tasks the app has. Scheduling tasks
 * that have already been scheduled will have no side effects.
 */
public class ScheduleTasksExecutor {
    private static final int APP_MIGRATION_VERSION = 1;
    private static final String TAG = "MigrationController";

    /**
     * With a single thread, tasks submitted by repeated calls on one instance run one after
     * another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that onComplete always runs on the UI thread, whatever thread
     * called executeAsync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    public ScheduleTasksExecutor(Context context) {
        this.context = context;
    }

    /**
     * Schedule the regular tasks on a separate thread and call the callback when the scheduling finishes.
     */
    public void executeAsync(@NonNull final Callback callback) {
        // Passes 60 minutes only to satisfy the overload's signature; the overload does not read
        // these values.
        this.executeAsync(callback, 60, TimeUnit.MINUTES);
    }

    /**
     * Schedule the regular tasks on a separate thread and call the callback when the scheduling
     * finishes. The interval arguments are not used.
     */
    public void executeAsync(@NonNull final Callback callback, int magnitude, TimeUnit unit) {
        // Both scheduling steps run in order on the worker thread. The callback is posted after
        // both, even when either of them returns early because its alarm already exists.
        this.executor.execute(() -> {
            Log.d(TAG, "Scheduling regular tasks.");

            scheduleHourlyUpdateTask();
            scheduleDataCleanupJob(context);

            handler.post(callback::onComplete);
        });

    }

    private void scheduleHourlyUpdateTask() {
        Log.d(TAG, "Scheduling hourly task.");

        // FLAG_IMMUTABLE is only added on API 23 and up, where the constant exists; older versions
        // get 0. The probe needs the same mutability flag as the creation call further down.
        int existingFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;

        // Check if the task is already scheduled
        Intent restartIntent = new Intent(context, LoadLatestDataReceiver.class);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent when
        // none matches. A match depends on the intent's component and on request code 0, not on
        // the other flags.
        PendingIntent restartPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                restartIntent,
                PendingIntent.FLAG_NO_CREATE | existingFlags);

        if (restartPendingIntent != null) {
            Log.d(TAG, "Hourly update task is already scheduled. ");
            return;
        }

        // FLAG_UPDATE_CURRENT makes this call reuse a matching PendingIntent if one already
        // exists, replacing its extras.
        int createFlags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_IMMUTABLE
                : 0);
        restartPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                restartIntent,
                createFlags);

        AlarmManager globalAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Date now = new Date();
        long nowTime = now.getTime();

        if (globalAlarmManager != null) {
            // RTC does not wake a sleeping device. Because the first trigger is "now", the first
            // broadcast comes almost at once and later ones about an hour apart. The system may
            // batch inexact alarms, so the gaps are not exact.
            globalAlarmManager.setInexactRepeating(
                    AlarmManager.RTC,
                    nowTime,
                    AlarmManager.INTERVAL_HOUR,
                    restartPendingIntent);
        } else {
            Log.w(TAG, "Alarm manager is null.");
        }

        Log.d(TAG, "Finished scheduling hourly task.");
    }

    private void scheduleDataCleanupJob(Context context) {
        Log.d(TAG, "Scheduling data cleanup job.");

        int existingFlags =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;

        // Check if the task is already scheduled
        Intent restartIntent = new Intent(context, CleanupReceiver.class);
        PendingIntent restartPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                restartIntent,
                PendingIntent.FLAG_NO_CREATE | existingFlags);

        if (restartPendingIntent != null) {
            Log.d(TAG, "Data cleanup task is already scheduled.");
            return;
        }

        int createFlags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_IMMUTABLE
                : 0);
        restartPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                restartIntent,
                createFlags);

        AlarmManager globalAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Starts from today in the device's default time zone and then sets the time of day to
        // exactly 06:00:00.000.
        Calendar targetCalendar = Calendar.getInstance(TimeZone.getDefault());
        Log.d(TAG, targetCalendar.toString());
        targetCalendar.set(Calendar.HOUR_OF_DAY, 6);
        targetCalendar.set(Calendar.MINUTE, 0);
        targetCalendar.set(Calendar.SECOND, 0);
        targetCalendar.set(Calendar.MILLISECOND, 0);
        // Get the next Sunday
        int dayOfWeek = targetCalendar.get(Calendar.DAY_OF_WEEK);
        // Calendar.SATURDAY is 7, so the shift is 8 minus dayOfWeek, which is always between 1 and
        // 7 days. For example, Wednesday (4) moves 4 days to Sunday, and Sunday (1) moves 7 days
        // to next Sunday. The first trigger is therefore always a later date, never today.
        targetCalendar.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - dayOfWeek + 1);

        long targetStartTime = targetCalendar.getTimeInMillis();
        // The product is 604,800,000 ms. It fits in an int, so this int arithmetic does not
        // overflow before it is widened to long.
        long oneWeek = 7 * 24 * 60 * 60 * 1000;

        if (globalAlarmManager != null) {
            // RTC_WAKEUP wakes the device when the alarm fires, unlike the hourly alarm above. The
            // alarm then repeats about once a week.
            globalAlarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    targetStartTime,
                    oneWeek,
                    restartPendingIntent);
        } else {
            Log.w(TAG, "Alarm manager is null.");
        }

        Log.d(TAG, "Finishing scheduling data cleanup job.");
    }

    public interface Callback {
        void onComplete();
    }
}
