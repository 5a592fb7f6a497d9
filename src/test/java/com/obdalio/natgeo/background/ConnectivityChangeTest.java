/*
 * Checks how a failed wallpaper update waits for the network. failOffline schedules an update with
 * no usable connection and waits for the failure toast; the tests then inspect the JobScheduler
 * for a retry job and run it once the device is back online. A second test drives the connectivity
 * receiver through mobile and Wi-Fi broadcasts under the Wi-Fi-only rule. Preference reads and the
 * wallpaper check come from WallpaperUpdaterTest helpers, and its launcher shadow is installed.
 */
package com.obdalio.natgeo.background;

import static android.app.WallpaperManager.FLAG_SYSTEM;
import static android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED;
import static android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
import static com.obdalio.natgeo.wallpaper.WallpaperUpdaterTest.pref;
import static com.obdalio.natgeo.wallpaper.WallpaperUpdaterTest.prefs;
import static com.obdalio.natgeo.wallpaper.WallpaperUpdaterTest.wallpaper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.wallpaper.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = WallpaperUpdaterTest.LauncherHints.class)
public class ConnectivityChangeTest extends AppTestBase {
    /**
     * YS photo 1, which setUp seeds on the test server before each test.
     */
    private final Photo photo = new Photo(PhotoType.YS, 1);
    private ConnectivityManager network;
    private JobScheduler jobs;

    @Before
    public void setUp() {
        network = context.getSystemService(ConnectivityManager.class);
        jobs = context.getSystemService(JobScheduler.class);
        photo(YS, 1, "One", "A");
    }

    /**
     * override marks a user-requested update. The expected toast is the failure text, a space,
     * then the reason string.
     */
    private void failOffline(boolean override, int reason) {
        WallpaperConfig config = new WallpaperConfig(photo);
        config.setOverride(override);
        WallpaperUpdaterHelper.schedule(context, config);
        waitForWork(WallpaperUpdaterForegroundJob.class);
        String toast = context.getString(R.string.wallpaper_update_failed) + " " + context.getString(reason);
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlineAutoUpdateArmsTheJobThatRetriesItOnline() {
        // With Wi-Fi only set, no network and data saver on, the override fails citing data saver
        // and leaves no retry job.
        prefs(context).edit().putBoolean("download_wifi_key", true).apply();
        network(context, null);
        shadowOf(network).setRestrictBackgroundStatus(RESTRICT_BACKGROUND_STATUS_ENABLED);
        failOffline(true, R.string.wallpaper_data_saver);
        assertTrue("an override is not retried", jobs.getAllPendingJobs().isEmpty());

        // Without data saver, an automatic update fails for lack of internet. It stores the
        // requested photo and schedules the retry job, restricted to unmetered networks.
        shadowOf(network).setRestrictBackgroundStatus(RESTRICT_BACKGROUND_STATUS_DISABLED);
        failOffline(false, R.string.download_no_internet);
        assertEquals(photo, pref(context, "wallpaper_requested_photo"));
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(ConnectivityChangeJob.class.getName(), job.getService().getClassName());
        assertEquals("wifi only", JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        // Back online the system starts the job; the retry clears the request before it runs.
        network(context, ConnectivityManager.TYPE_WIFI);
        // Returning false tells the scheduler the job's work is done; the job hands the retry to a
        // background wallpaper job.
        assertFalse(Robolectric.buildService(ConnectivityChangeJob.class).create().get().onStartJob(null));
        waitForWork(WallpaperUpdaterBackgroundJob.class);
        assertNotNull(wallpaper(context, FLAG_SYSTEM));
        assertNull(pref(context, "wallpaper_requested_photo"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void receiverRetriesOnConnectivityChangeOnceTheWifiRuleIsMet() {
        // Seeds a pending request as a failed update would.
        prefs(context).edit().putBoolean("download_wifi_key", true)
                .putString("wallpaper_requested_photo", Photo.getJson(photo).toString()).apply();
        ConnectivityChangeReceiver.enable(context);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // On mobile data the Wi-Fi-only rule blocks the retry; on Wi-Fi the retry runs and the
        // requested photo becomes the current one.
        network(context, ConnectivityManager.TYPE_MOBILE);
        context.sendBroadcast(change);
        idle(100);
        assertTrue("wifi only, on mobile data", workInfos(WallpaperUpdaterBackgroundJob.class).isEmpty());

        network(context, ConnectivityManager.TYPE_WIFI);
        context.sendBroadcast(change);
        waitForWork(WallpaperUpdaterBackgroundJob.class);
        assertEquals(photo, pref(context, "wallpaper_current_photo"));

        // With nothing left to retry, the receiver turns itself off.
        context.sendBroadcast(change);
        idle(100);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ConnectivityChangeReceiver.class)));
    }
}
