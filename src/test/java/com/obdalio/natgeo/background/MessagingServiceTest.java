/*
 * Exercises the two services that handle messaging events by starting them with intents, as the
 * messaging SDK would. Setup makes YS photo 2 the current wallpaper and binds widgets 7 to 9, so
 * each reload message can be checked by which last-updated times drop to 0: the wallpaper's and
 * those of the widgets showing the affected photo. A third test checks that a new token is
 * subscribed, saved and stored for the signed-in user.
 */
package com.obdalio.natgeo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.Language;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.widget.WidgetV2Receiver;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingServiceTest extends AppTestBase {
    private static final String EVENT = "com.google.firebase.MESSAGING_EVENT";
    /**
     * Photo JSON strings in the form the preferences store them; the wallpaper and widget 7 share
     * YS2.
     */
    private static final String YS2 = Photo.getJson(new Photo(PhotoType.YS, 2)).toString();
    private static final String YS3 = Photo.getJson(new Photo(PhotoType.YS, 3)).toString();
    private SharedPreferences prefs;

    @Before
    public void widgetsAndWallpaper() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 123 and 99 are marker timestamps; a reload resets the matching ones to 0.
        prefs.edit().putString("wallpaper_current_photo", YS2).putLong("wallpaper_last_updated", 123).apply();
        for (int id = 7; id <= 9; id++) {
            shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, WidgetV2Receiver.class));
            widget(id).edit().putLong("widget_config_last_updated", 99).apply();
        }
        // Widget 7 shows YS2, widget 8 shows YS3 and widget 9 shows nothing.
        widget(7).edit().putString("widget_config_current", YS2).apply();
        widget(8).edit().putString("widget_config_current", YS3).apply();
    }

    private SharedPreferences widget(int id) {
        return Utils.getWidgetSharedPreferences(context, id);
    }

    /** Starts the service the manifest declares for the messaging event, as the messaging SDK does. */
    private void deliver(Class<? extends Service> service, Intent intent) {
        // Fails if the manifest does not route this action to the service within the app's
        // package, then creates the service and delivers the intent as start ID 1.
        assertTrue(context.getPackageManager().queryIntentServices(new Intent(EVENT).setPackage(context.getPackageName()), 0)
                .stream().anyMatch(r -> r.serviceInfo.name.equals(service.getName())));
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void forceReloadAllWipesCacheMarksEverythingStaleAndReloadsSummary() throws Exception {
        photo(YS, 1, "Dunes", "Ann");
        prefs.edit().putLong("cache_random_key", 5).apply();
        File cached = new File(context.getCacheDir(), "json/old.json");
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        deliver(MessagingService.class, new Intent(EVENT).putExtra("FORCE_RELOAD_ALL", "1"));

        // Expects a new random cache key, an emptied json cache, and every widget with a current
        // photo marked stale; widget 9, which shows nothing, keeps 99.
        assertNotEquals(5, prefs.getLong("cache_random_key", 5));
        assertFalse(cached.exists());
        assertEquals(0, prefs.getLong("wallpaper_last_updated", -1));
        assertEquals(0, widget(7).getLong("widget_config_last_updated", -1));
        assertEquals(0, widget(8).getLong("widget_config_last_updated", -1));
        assertEquals(99, widget(9).getLong("widget_config_last_updated", -1));
        // The summary file reappears after exactly one summary request.
        waitFor("summary reload", () -> Utils.getSummaryDataFile(context).exists());
        assertEquals(1, imageService().requestCount("/api/v1/summary"));
    }

    @Test
    public void forceReloadPhotoDeletesItsDataAndMarksItStaleIgnoringBadJson() throws Exception {
        // Creates one English file for YS3 and a file for YS2 in every language.
        File other = Utils.getDataFile(context, new Photo(PhotoType.YS, 3), Language.ENGLISH);
        other.getParentFile().mkdirs();
        other.createNewFile();
        for (Language language : Language.values()) {
            Utils.getDataFile(context, new Photo(PhotoType.YS, 2), language).createNewFile();
        }

        // Unparseable JSON is ignored, so nothing is marked stale or deleted.
        deliver(MessagingService.class, new Intent(EVENT).putExtra("FORCE_RELOAD_PHOTO", "{bad"));
        assertEquals(123, prefs.getLong("wallpaper_last_updated", -1));
        assertTrue(Utils.getDataFile(context, new Photo(PhotoType.YS, 2), Language.ENGLISH).exists());

        // A valid photo deletes its files in all languages and zeroes only the wallpaper and
        // widget 7, which show YS2; the YS3 file and widget 8 are untouched.
        deliver(MessagingService.class, new Intent(EVENT).putExtra("FORCE_RELOAD_PHOTO", YS2));
        for (Language language : Language.values()) {
            assertFalse(Utils.getDataFile(context, new Photo(PhotoType.YS, 2), language).exists());
        }
        assertTrue(other.exists());
        assertEquals(0, prefs.getLong("wallpaper_last_updated", -1));
        assertEquals(0, widget(7).getLong("widget_config_last_updated", -1));
        assertEquals(99, widget(8).getLong("widget_config_last_updated", -1));
    }

    @Test
    public void newTokenIsSubscribedStoredAndSentForTheSignedInUser() {
        // Anonymous sign-in provides the uid the token is stored under.
        String uid = FirebaseAuth.getInstance().signInAnonymously().getUid();

        deliver(MessagingRegistrationService.class, new Intent(EVENT).putExtra("token", "tok-1"));

        // The token is subscribed to the global topic, saved in preferences and written under
        // fcm_registration_tokens/uid.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("global"));
        assertEquals("tok-1", prefs.getString("firebase_token", null));
        assertEquals("tok-1", FirebaseDatabase.getInstance().getReference()
                .child("fcm_registration_tokens").child(uid).getValue());
    }
}
