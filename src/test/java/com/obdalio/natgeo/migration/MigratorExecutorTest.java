/*
 * Runs MigratorExecutor and checks how the stored migration number decides which steps run. From
 * no number, every step runs and the number ends at 4. Old notification, wallpaper and widget keys
 * are replaced by new ones, and old data, image and low-numbered JSON cache files are deleted. The
 * saved token is copied to the database under the signed-in user. Starting from 3, only the later
 * step runs: it drops POTD from the source sets and removes the stored POTD wallpaper photo,
 * leaving the token and the other keys alone.
 */
package com.obdalio.natgeo.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.widget.WidgetV2Receiver;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MigratorExecutorTest extends AppTestBase {

    /**
     * executeAsync returns at once, so the array lets the callback flag completion for waitFor to
     * poll.
     */
    private void migrate() {
        boolean[] done = {false};
        new MigratorExecutor(context).executeAsync(() -> done[0] = true);
        waitFor("migrations", () -> done[0]);
    }

    private static Set<String> set(String... codes) {
        return new HashSet<>(Arrays.asList(codes));
    }

    /**
     * Creates an empty file, making its parent folders first, and returns it for later existence
     * checks.
     */
    private File file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void freshInstallRunsEveryStepAndOlderVersionOnlyTheLaterOnes() throws Exception {
        String uid = FirebaseAuth.getInstance().signInAnonymously().getUid();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Widget id 7 is bound to WidgetV2Receiver so that the migration has a widget whose own
        // preferences it converts.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(7, new ComponentName(context, WidgetV2Receiver.class));
        SharedPreferences widget = Utils.getWidgetSharedPreferences(context, 7);
        prefs.edit().putBoolean("show_notifications", true).putString("wallpaper_requested", "x")
                .putString("wallpaper_current", "y").putString("wallpaper_latest", "random")
                .putString("firebase_token", "tok-9").apply();
        widget.edit().putString("widget_config_type", "random").putString("widget_config_current_date", "2009-01-31").apply();
        // The json files named 1 to 3 are expected to go, while the one named 5 stays.
        File[] gone = {file(context.getCacheDir(), "data/a"), file(context.getFilesDir(), "data/b"),
                file(context.getFilesDir(), "img/c"), file(context.getCacheDir(), "json/1-a.json"),
                file(context.getCacheDir(), "json/2-b.json"), file(context.getCacheDir(), "json/3-c.json")};
        File kept = file(context.getCacheDir(), "json/5-d.json");

        migrate();

        assertEquals(4, prefs.getInt("migration", 0));
        for (String key : new String[] {"show_notifications", "wallpaper_requested", "wallpaper_current", "wallpaper_latest"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals(Collections.emptySet(), prefs.getStringSet("notifications", null));
        assertEquals("random", prefs.getString("wallpaper_mode", null));
        assertEquals(set(YS), prefs.getStringSet("wallpaper_source", null));
        assertEquals("random", widget.getString("widget_config_mode", null));
        assertEquals(set(YS), widget.getStringSet("widget_config_source", null));
        // The old date-based widget setting becomes a POTD photo stored as JSON, here with count
        // 31.
        assertEquals(new Photo(PhotoType.POTD, 31), Photo.fromJson(widget.getString("widget_config_current", null)));
        assertFalse(widget.contains("widget_config_current_date") || widget.contains("widget_config_type"));
        for (File file : gone) {
            assertFalse(file.getPath(), file.exists());
        }
        assertTrue(kept.exists());
        assertEquals("tok-9", FirebaseDatabase.getInstance().getReference().child("fcm_registration_tokens/" + uid).getValue());

        // Clearing the preferences and writing 3 makes only the steps after 3 run, and the checks
        // below show the earlier steps were skipped.
        prefs.edit().clear().putInt("migration", 3).putBoolean("show_notifications", true)
                .putStringSet("notifications", set(POTD, APOD)).putStringSet("wallpaper_source", set(POTD, APOD))
                .putString("wallpaper_current_photo", Photo.getJson(new Photo(PhotoType.POTD, 5)).toString())
                .putString("firebase_token", "tok-2").apply();
        widget.edit().clear().putStringSet("widget_config_source", set(POTD)).apply();

        migrate();

        assertEquals(4, prefs.getInt("migration", 0));
        assertTrue(prefs.contains("show_notifications"));
        assertFalse(prefs.contains("wallpaper_mode"));
        // The database still holds the first token, since the token step lies among the steps
        // already passed.
        assertEquals("tok-9", FirebaseDatabase.getInstance().getReference().child("fcm_registration_tokens/" + uid).getValue());
        assertEquals(set(APOD), prefs.getStringSet("notifications", null));
        assertEquals(set(APOD), prefs.getStringSet("wallpaper_source", null));
        assertFalse(prefs.contains("wallpaper_current_photo"));
        // A widget whose only source was POTD is left with YS once POTD is removed.
        assertEquals(set(YS), widget.getStringSet("widget_config_source", null));
    }
}
