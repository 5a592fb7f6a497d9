/*
 * Runs the background scheduling path end to end. schedule drives ScheduleTasksExecutor and picks
 * the alarm aimed at a given receiver, and the tests fire that alarm through the alarm shadow to
 * start the refresh or cleanup work. The refresh test seeds a stale summary file and preferences,
 * then checks the jobs, the migration, the notifications and the failures. Other tests cover
 * cleanup of month-old files and the toasts shown by the download-complete receiver. Photos and
 * the image service come from the shared test base.
 */
package com.obdalio.natgeo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;

import com.obdalio.natgeo.ApodActivity;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.NotificationHelper;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterBackgroundJob;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class BackgroundJobsTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** Runs the task scheduler as every photo screen does and returns the alarm for the receiver. */
    private ScheduledAlarm schedule(Class<?> receiver) {
        // A one-element array lets the lambda set the flag, and waitFor polls it until the async
        // scheduler calls back.
        boolean[] done = {false};
        new ScheduleTasksExecutor(context).executeAsync(() -> done[0] = true);
        waitFor("scheduling", () -> done[0]);
        // Matches alarms by the component of the intent saved in their PendingIntent; get throws
        // if no alarm targets the receiver.
        return alarms().getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent()
                .getComponent().getClassName().equals(receiver.getName())).findFirst().get();
    }

    @Test
    public void schedulerSetsHourlyRefreshAndWeeklyCleanupOnce() throws Exception {
        long before = System.currentTimeMillis();
        ScheduledAlarm hourly = schedule(LoadLatestDataReceiver.class);
        assertEquals(AlarmManager.RTC, hourly.type);
        assertEquals(3600_000L, hourly.interval);
        // The hourly alarm fires at once: its trigger time lies between the start of the test and
        // now.
        assertTrue(hourly.triggerAtTime >= before && hourly.triggerAtTime <= System.currentTimeMillis());
        ScheduledAlarm weekly = schedule(CleanupReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, weekly.type);
        // 7 × 24 × 3,600,000 ms is 604,800,000 ms, one week. The first run falls on the next
        // Sunday at 06:00 (360 minutes past midnight), at most one week ahead.
        assertEquals(7 * 24 * 3600_000L, weekly.interval);
        Calendar sunday = Calendar.getInstance();
        sunday.setTimeInMillis(weekly.triggerAtTime);
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
        assertEquals(6 * 60, sunday.get(Calendar.HOUR_OF_DAY) * 60 + sunday.get(Calendar.MINUTE));
        assertTrue(weekly.triggerAtTime > before && weekly.triggerAtTime <= before + weekly.interval);

        // Waits 20 ms so that a newly set alarm would have a later trigger; the unchanged time and
        // the count of 2 show that rescheduling keeps the existing alarms.
        Thread.sleep(20);
        assertEquals(hourly.triggerAtTime, schedule(LoadLatestDataReceiver.class).triggerAtTime);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void hourlyAlarmRunsRefreshJobThatNotifiesOfGrownTypes() throws Exception {
        // The server holds YS 1, APOD 1–2 and POTD 1, while the summary below says one of each, so
        // only APOD has grown.
        photo(YS, 1, "Dunes", "Ann");
        photo(APOD, 1, "Nebula", "Cy");
        photo(APOD, 2, "Galaxy", "Dee");
        photo(POTD, 1, "Owl", "Eve");
        File summary = Utils.getSummaryDataFile(context);
        summary.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(summary)) {
            writer.write("{'data':[{'pdType':'ig-natgeoyourshot','count':1},{'pdType':'apod','count':1},{'pdType':'potd','count':1}]}");
        }
        // Back-dates the summary by two hours, past the hourly refresh interval.
        summary.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Migration starts at 3 and notifications cover YS and APOD only; auto update with a YS
        // source makes the refresh also queue wallpaper work.
        prefs.edit().putInt("migration", 3)
                .putStringSet("notifications", new HashSet<>(Arrays.asList(YS, APOD)))
                .putBoolean("wallpaper_auto_update", true)
                .putStringSet("wallpaper_source", new HashSet<>(Arrays.asList(YS))).apply();
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

        alarms().fireAlarm(schedule(LoadLatestDataReceiver.class));
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork(LoadSummaryDataBackgroundJob.class).get(0).getState());
        // The work succeeds only once the load is done, notifications included.
        assertNotNull(notifications.getNotification(NotificationHelper.NEW_APOD_PHOTO_NOTIFICATION_ID));
        waitFor("migrations", () -> prefs.getInt("migration", 0) == 4);
        assertFalse(workInfos(WallpaperUpdaterBackgroundJob.class).isEmpty());
        // Only the APOD notification exists, because YS did not grow and POTD is not selected. It
        // names the newest photo, APOD 2, and tapping it opens that photo.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(NotificationHelper.NEW_APOD_PHOTO_NOTIFICATION_ID);
        assertEquals("com.obdalio.natgeo", shown.getChannelId());
        assertNotNull(shown.getLargeIcon());
        assertEquals("Galaxy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dee", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ApodActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(new Photo(PhotoType.APOD, 2), Photo.fromJson(tap.getStringExtra("initial_photo")));

        // The foreground job: a newer APOD replaces the older notification, POTD is never notified.
        photo(APOD, 3, "Comet", "Gus");
        photo(POTD, 2, "Bear", "Flo");
        prefs.edit().putStringSet("notifications", new HashSet<>(Arrays.asList(YS, APOD, POTD))).apply();
        summary.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        // Passing false runs the foreground variant, which is the job this section waits for.
        LoadSummaryDataHelper.schedule(context, false);
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork(LoadSummaryDataForegroundJob.class).get(0).getState());
        assertEquals("Comet", notifications.getNotification(NotificationHelper.NEW_APOD_PHOTO_NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE));
        // After idling, no POTD data was fetched even though POTD is now selected and has grown.
        // The same notification ID was updated in place, so the count stays at 1.
        idle(1000);
        assertEquals(0, imageService().requestCount("/api/v1/data/by-count/potd"));
        assertEquals(1, notifications.size());

        // With no summary to be had, both jobs fail.
        summary.delete();
        // With the cached summary gone and the server failing, each job class ends with exactly
        // one failed run.
        imageService().setFailing(true);
        LoadSummaryDataHelper.schedule(context, true);
        LoadSummaryDataHelper.schedule(context, false);
        for (Class<?> job : new Class<?>[] {LoadSummaryDataBackgroundJob.class, LoadSummaryDataForegroundJob.class}) {
            assertEquals(1, waitForWork(job).stream().filter(work -> work.getState() == WorkInfo.State.FAILED).count());
        }
    }

    @Test
    public void weeklyAlarmDeletesMonthOldFilesOnly() throws Exception {
        // Each of the three directories gets a 40-day-old file and a 20-day-old file.
        File[] dirs = {new File(context.getCacheDir() + "img"), new File(context.getCacheDir() + "data"),
                new File(context.getCacheDir(), "shared")};
        long now = System.currentTimeMillis();
        for (File dir : dirs) {
            dir.mkdirs();
            new File(dir, "old").createNewFile();
            // 40 × 24 × 3,600,000 ms is 3,456,000,000 ms; the long literal keeps the product from
            // overflowing int.
            new File(dir, "old").setLastModified(now - 40 * 24 * 3600_000L);
            new File(dir, "new").createNewFile();
            new File(dir, "new").setLastModified(now - 20 * 24 * 3600_000L);
        }

        // Only the 40-day-old files go and the 20-day-old ones stay, so the cut-off lies between
        // 20 and 40 days.
        alarms().fireAlarm(schedule(CleanupReceiver.class));
        idle(100);

        for (File dir : dirs) {
            assertFalse(new File(dir, "old").exists());
            assertTrue(new File(dir, "new").exists());
        }
    }

    @Test
    public void downloadCompleteToastsByStatus() {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        context.registerReceiver(new DownloadBroadcastReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Status 0 stands for an ID the manager never issued (99). Like a running download, it
        // must show no toast, and the reset before each case makes null mean that no toast was
        // shown.
        int[] statuses = {DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED, DownloadManager.STATUS_RUNNING, 0};
        String[] toasts = {context.getString(R.string.download_complete), context.getString(R.string.download_failed), null, null};
        for (int i = 0; i < statuses.length; i++) {
            ShadowToast.reset();
            long id = statuses[i] == 0 ? 99 : manager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/a.jpg")));
            if (statuses[i] != 0) {
                // Sets the status the download manager reports for this ID before the completion
                // broadcast.
                shadowOf(shadowOf(manager).getRequest(id)).setStatus(statuses[i]);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle(20);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
