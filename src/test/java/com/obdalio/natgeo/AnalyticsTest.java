/*
 * Checks that screen views and options-menu actions across the app all reach one default tracker,
 * in the order they happen. It seeds one Your Shot photo, launches the launcher activity, fires
 * each menu item, builds three further activities plus the wallpaper editor, then reduces the
 * tracker's sent hits to short strings and compares them with the expected sequence.
 */
package com.obdalio.natgeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.google.android.gms.analytics.Tracker;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.wallpaper.WallpaperEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnalyticsTest extends AppTestBase {

    @Test
    public void screensAndMenuActionsReachTheOneDefaultTracker() throws Exception {
        // One Your Shot record with a description, so the launched screen has a photo to show.
        photo(YS, 1, "t", "p").desc = "d";
        AnalyticsApplication app = (AnalyticsApplication) context;
        Tracker tracker = app.getDefaultTracker(context);
        // A null context still returns the same instance, so the tracker is created once and then
        // reused by the application.
        assertSame(tracker, app.getDefaultTracker(null));
        assertEquals("UA-00000000-0", tracker.getConfig().get("ga_trackingId"));

        Menu menu = LaunchTest.optionsMenu(LaunchTest.launch(context).get());
        for (int id : new int[] {R.id.menu_goto_date, R.id.menu_set_as_wallpaper, R.id.menu_download,
                R.id.menu_about, R.id.menu_settings, R.id.menu_rate_app, R.id.menu_feedback}) {
            assertTrue(menu.performIdentifierAction(id, 0));
        }
        Robolectric.buildActivity(ApodActivity.class).setup();
        Robolectric.buildActivity(PotdActivity.class).setup();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(WallpaperEditor.class,
                new Intent().putExtra(WallpaperEditor.ARG_PHOTO, new Photo(PhotoType.YS, 1))).setup();

        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : tracker.getSentHits()) {
            // Each hit becomes its hit type plus its event action; screen views carry no action,
            // so they fall back to the screen name.
            hits.add(hit.get("&t") + " " + hit.getOrDefault("&ea", hit.get("&cd")));
        }
        // Order matters: the launched screen's view comes first, then one event per menu item in
        // the order fired, then one screen view per activity built. Some screens report their full
        // class name and others a short name.
        assertEquals(Arrays.asList("screenview " + YSActivity.class.getName(), "event GoToDate",
                "event SetWallpaper", "event Download", "event About", "event Settings", "event Rate",
                "event Feedback", "screenview " + ApodActivity.class.getName(),
                "screenview " + PotdActivity.class.getName(), "screenview SettingsActivity",
                "screenview WallpaperEditor"), hits);
    }
}
