/*
 * Exercises wallpaper updates through WallpaperUpdaterHelper, WorkManager jobs,
 * TriggerWallpaperUpdate and YSActivity, reading results from the shadow wallpaper manager and the
 * default preferences. update schedules one background job for a config and waits for it. check
 * counts the jobs that checkIfUpdateNeeded schedules, and shortcut runs the random-wallpaper
 * activity and returns the override it stored. The tests cover screen, rotation, scroll, stretch
 * and background settings, when the latest and random modes schedule an update, and how the
 * shortcut picks a photo from the sources.
 */
package com.obdalio.natgeo.wallpaper;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;

import com.obdalio.natgeo.ApodActivity;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.YSActivity;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.SummaryData;
import com.obdalio.natgeo.loader.SummaryDataLoader;

import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperUpdaterTest.LauncherHints.class)
public class WallpaperUpdaterTest extends AppTestBase {

    /** The launcher's desired wallpaper size, which Robolectric's wallpaper service leaves at 0. */
    @Implements(WallpaperManager.class)
    public static class LauncherHints extends ShadowWallpaperManager {
        @Implementation protected int getDesiredMinimumWidth() { return 960; }
        @Implementation protected int getDesiredMinimumHeight() { return 470; }
    }

    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the bitmap the shadow holds for FLAG_SYSTEM or FLAG_LOCK, or null when that screen
     * was never set.
     */
    public static Bitmap wallpaper(Context context, int which) {
        return shadowOf(WallpaperManager.getInstance(context)).getBitmap(which);
    }

    /**
     * Compares the blue, green and red bytes one by one with a tolerance of 8 each and ignores
     * alpha. For example, 0xFF0000FF against 0xFF0000F9 differs by 6 in blue and passes.
     */
    static void assertColour(int expected, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 0xFF) - (pixel >> shift & 0xFF)) <= 8);
        }
    }

    public static Photo pref(Context context, String key) {
        return Photo.fromJson(prefs(context).getString(key, null));
    }

    private void update(Photo photo, boolean override) {
        WallpaperConfig config = new WallpaperConfig(photo);
        config.setBackground(true);
        config.setOverride(override);
        WallpaperUpdaterHelper.schedule(context, config);
        assertEquals(WorkInfo.State.SUCCEEDED, waitForWork(WallpaperUpdaterBackgroundJob.class).get(0).getState());
    }

    /** Returns how many updates checkIfUpdateNeeded scheduled, once they have run. */
    private int check(SummaryData summary, boolean override) {
        // The difference in job counts before and after the call is what was scheduled. Waiting
        // only when it is above 0 avoids blocking on work that never comes.
        int before = workInfos(WallpaperUpdaterBackgroundJob.class).size();
        WallpaperUpdaterHelper.checkIfUpdateNeeded(context, summary, true, override);
        int scheduled = workInfos(WallpaperUpdaterBackgroundJob.class).size() - before;
        if (scheduled > 0) waitForWork(WallpaperUpdaterBackgroundJob.class);
        return scheduled;
    }

    private SummaryData summary() throws Exception {
        // The summary is loaded on another thread, since on the main thread the loader does not
        // download.
        return Executors.newSingleThreadExecutor().submit(() -> new SummaryDataLoader(context).loadData()).get();
    }

    /** Starts TriggerWallpaperUpdate as the "random wallpaper" shortcut does; returns the override set. */
    private Photo shortcut() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(context, TriggerWallpaperUpdate.class.getName());
        Activity activity = Robolectric.buildActivity(TriggerWallpaperUpdate.class, intent).setup().get();
        waitFor("the shortcut to finish", activity::isFinishing);
        assertEquals(context.getString(R.string.wallpaper_update_started), ShadowToast.getTextOfLatestToast());
        waitForWork(WallpaperUpdaterBackgroundJob.class);
        return pref(context, "wallpaper_override");
    }

    @Test
    public void autoUpdateTakesItsSettingsFromPreferences() {
        int colour = 0xFF000000 | photo(YS, 2, "Two", "Bo").colour;
        // Screen "0" gives the home screen alone and rotate "90" a quarter turn. With scroll and
        // stretch off, the bitmap is the 320-wide screen with blue to the sides of the photo.
        prefs(context).edit().putString("wallpaper_screen", "0").putString("wallpaper_rotate", "90")
                .putBoolean("wallpaper_scroll", false).putBoolean("wallpaper_stretch", false)
                .putInt("wallpaper_bg", Color.BLUE).putString("wallpaper_mode", "random").apply();
        update(new Photo(PhotoType.YS, 2), false);

        // Home screen; turned a quarter, the 1200x800 photo fills the 320x470 screen's height.
        Bitmap home = wallpaper(context, FLAG_SYSTEM);
        assertNull(wallpaper(context, FLAG_LOCK));
        assertEquals(320, home.getWidth());
        assertColour(colour, home.getPixel(160, 2));
        assertColour(Color.BLUE, home.getPixel(0, 235));
        assertEquals(new Photo(PhotoType.YS, 2), pref(context, "wallpaper_current_photo"));
        // Adding the raw offset turns UTC millis into local standard time. Modulo 86400000, one
        // day, leaves the time of day, which must be 6 × 3600000, six in the morning.
        long updated = prefs(context).getLong("wallpaper_last_updated", 0) + TimeZone.getDefault().getRawOffset();
        assertEquals("daily random: 6 am", 6 * 3600000, updated % 86400000);

        // An override on both screens, scrolling and stretched over the launcher's 960x470.
        int colour1 = 0xFF000000 | photo(YS, 1, "One", "Al").colour;
        // Screen "2" covers both the home and lock screens.
        prefs(context).edit().putString("wallpaper_screen", "2").putString("wallpaper_rotate", "0")
                .putBoolean("wallpaper_scroll", true).putBoolean("wallpaper_stretch", true).apply();
        update(new Photo(PhotoType.YS, 1), true);
        // With scroll and stretch on, the home bitmap takes the launcher's 960 width instead of
        // the screen's 320.
        assertEquals(960, wallpaper(context, FLAG_SYSTEM).getWidth());
        assertColour(colour1, wallpaper(context, FLAG_LOCK).getPixel(60, 2));
        assertEquals(new Photo(PhotoType.YS, 1), pref(context, "wallpaper_override"));
        // An override leaves wallpaper_current_photo at photo 2 and is stored under its own key.
        assertEquals(new Photo(PhotoType.YS, 2), pref(context, "wallpaper_current_photo"));
    }

    @Test
    public void latestModeSetsTheNewestPhotoOfTheSourcesWhenTheSummaryChanges() throws Exception {
        // YS counts 1 to 3 and APOD counts 2 to 4 are seeded; the newest photo expected below is
        // APOD 4.
        for (int count = 1; count <= 3; count++) {
            photo(YS, count, "Y", "A").desc = "d";
            photo(APOD, count + 1, "A", "B").desc = "d";
        }
        prefs(context).edit().putBoolean("wallpaper_auto_update", true)
                .putStringSet("wallpaper_source", Set.of(YS, APOD)).apply();

        // The launcher activity loads the summary, then checks the wallpaper.
        Robolectric.buildActivity(YSActivity.class).setup();
        waitForWork(WallpaperUpdaterBackgroundJob.class);
        Photo newest = new Photo(PhotoType.APOD, 4);
        assertEquals(newest, pref(context, "wallpaper_current_photo"));

        SummaryData summary = summary();
        // A summary whose prev is itself has not changed, so nothing is scheduled.
        summary.setPrev(summary);
        assertEquals("unchanged summary", 0, check(summary, false));
        summary.setPrev(null);
        // With prev cleared the summary counts as changed, but the newest photo is already the
        // current wallpaper.
        assertEquals("already set", 0, check(summary, false));
        prefs(context).edit().putLong("wallpaper_last_updated", 0).apply();
        assertEquals("set again after last-updated 0", 1, check(summary, false));
        assertEquals("override", 1, check(summary, true));
        // Without a current photo or any source even an override schedules nothing, and below, a
        // source with auto-update off schedules nothing either.
        prefs(context).edit().remove("wallpaper_current_photo").putStringSet("wallpaper_source", Set.of()).apply();
        assertEquals("no source", 0, check(summary, true));
        prefs(context).edit().putStringSet("wallpaper_source", Set.of(YS)).putBoolean("wallpaper_auto_update", false).apply();
        assertEquals("auto-update off", 0, check(summary, true));
    }

    @Test
    public void randomModeWaitsForTheIntervalAndPicksAPhotoThatExists() throws Exception {
        photo(APOD, 1, "Only", "C");
        // hour is 3600000 ms. The interval less 30 minutes leaves 30 minutes, so an update 20
        // minutes ago (hour / 3) is too recent while one 40 minutes ago (2 × hour / 3) is not.
        long hour = 3600000, now = System.currentTimeMillis();
        prefs(context).edit().putBoolean("wallpaper_auto_update", true).putString("wallpaper_mode", "random")
                .putString("wallpaper_update_interval", Long.toString(hour))
                .putStringSet("wallpaper_source", Set.of(APOD, POTD))
                .putLong("wallpaper_last_updated", now - hour / 3).apply();
        SummaryData summary = summary();

        assertEquals("within the interval less 30 minutes", 0, check(summary, false));
        prefs(context).edit().putLong("wallpaper_last_updated", now - 2 * hour / 3).apply();
        assertEquals(1, check(summary, false));
        // APOD 1 is the only seeded photo among the APOD and POTD sources, so the random pick must
        // be it.
        assertEquals(new Photo(PhotoType.APOD, 1), pref(context, "wallpaper_current_photo"));
        // An override schedules an update even though the last update has just happened.
        assertEquals("override right after an update", 1, check(summary, true));
    }

    @Test
    public void shortcutSetsARandomPhotoOfTheSourcesAsOverride() {
        photo(APOD, 1, "Only", "A").desc = "d";
        photo(POTD, 1, "Potd", "P");
        prefs(context).edit().putStringSet("wallpaper_source", Set.of(APOD)).apply();
        // The shortcut stores APOD 1, the only photo in the APOD source, as the override and sets
        // the home wallpaper.
        assertEquals(new Photo(PhotoType.APOD, 1), shortcut());
        assertNotNull(wallpaper(context, FLAG_SYSTEM));

        // The wallpaper-info widget's intent opens the override photo, in its own section.
        Intent show = new Intent(context, YSActivity.class).putExtra("show_wallpaper_photo", true);
        Activity ys = Robolectric.buildActivity(YSActivity.class, show).setup().get();
        // The show_wallpaper_photo extra makes YSActivity start ApodActivity, the section of the
        // override's type.
        assertEquals(ApodActivity.class.getName(), shadowOf(ys).getNextStartedActivity().getComponent().getClassName());

        // Without sources the photo of the day is used.
        prefs(context).edit().remove("wallpaper_source").apply();
        // With wallpaper_source removed, the shortcut picks the POTD photo.
        assertEquals(new Photo(PhotoType.POTD, 1), shortcut());
    }
}
