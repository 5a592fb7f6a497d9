/*
 * Drives each toolbar menu action of the Your Shot screen against three seeded photos and checks
 * its effect. The actions are date picking, wallpaper editing, downloading, sharing, casting,
 * about, settings, rate and feedback. Every test first calls start, which seeds photos 1 to 3 and
 * waits for photo 3. select fires one item and idles briefly, and started pops the next launched
 * activity. Effects are observed through Robolectric shadows for toasts, dialogs, download
 * requests and started intents.
 */
package com.obdalio.natgeo;

import static com.obdalio.natgeo.PhotoScreensTest.loaded;
import static com.obdalio.natgeo.PhotoScreensTest.pager;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obdalio.natgeo.background.DownloadBroadcastReceiver;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.google.android.gms.cast.framework.*;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.*;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class OptionsMenuTest extends AppTestBase {

    /**
     * Kept so a test can step the screen through its lifecycle, as the share test does.
     */
    private ActivityController<YSActivity> controller;
    private YSActivity activity;

    /** Starts Your Shot with photos 1..3 and waits until the newest shows. */
    private void start() {
        for (int i = 1; i <= 3; i++) {
            photo(YS, i, "Title " + i, "Ann " + i).desc = "Desc";
        }
        controller = Robolectric.buildActivity(YSActivity.class).setup();
        activity = controller.get();
        loaded(activity, 3);
    }

    private void select(int id) {
        LaunchTest.optionsMenu(activity).performIdentifierAction(id, 0);
        // The short idle lets the action's posted work run before the caller inspects the results.
        idle(100);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean toasted(int text) {
        return ShadowToast.showedToast(context.getString(text));
    }

    /** Picks the date in the go-to-date dialog; returns the latest date the dialog allows. */
    private long pickDate(int year, int month, int day) {
        select(R.id.menu_goto_date);
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The maximum is read from the same dialog after confirming, so the caller can check the
        // upper bound the picker enforced.
        return dialog.getDatePicker().getMaxDate();
    }

    @Test
    public void goToDateMovesToThatDatesPhotoOrToasts() throws Exception {
        start();
        // End of today in local time: the start of tomorrow minus one millisecond, so the picker
        // offers no future date.
        long latest = new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis() - 1;
        // DatePickerDialog months are zero-based, so month 11 is December; photo 1 is dated
        // 2026-12-02.
        assertEquals(latest, pickDate(2026, 11, 2)); // photo 1's date
        // Pages run newest first, so with photos 3, 2, 1 photo 1 sits at index 2.
        waitFor("photo 1", () -> pager(activity).getCurrentItem() == 2);

        // November 2 has no seeded photo.
        pickDate(2026, 10, 2);
        waitFor("no-photo toast", () -> toasted(R.string.photo_for_date_fail));
        ShadowToast.reset();
        // With the service failing, even a date that has a photo (photo 2, December 3) ends in the
        // same toast, and the pager stays where it was.
        imageService().setFailing(true);
        pickDate(2026, 11, 3);
        waitFor("failed-load toast", () -> toasted(R.string.photo_for_date_fail));
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void setAsWallpaperConfirmsWhenAutoUpdateIsOnThenOpensEditor() {
        start();
        select(R.id.menu_set_as_wallpaper);
        Intent editor = started();
        assertEquals("com.obdalio.natgeo.wallpaper.WallpaperEditor", editor.getComponent().getClassName());
        // The editor gets the shown photo, the newest, number 3.
        assertEquals(new Photo(PhotoType.YS, 3), editor.getParcelableExtra("photo"));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("wallpaper_auto_update", true).commit();
        select(R.id.menu_set_as_wallpaper);
        // With auto update on, nothing starts until the confirmation is accepted.
        assertNull(started());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString()
                .startsWith(context.getString(R.string.set_wallpaper_confirm)));
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Accepting leads to the same editor as before.
        assertEquals(editor.getComponent(), started().getComponent());
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesOrToastsWhy() throws Exception {
        start();
        select(R.id.menu_download);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The first tap only asks for write storage; the download is enqueued once the grant
        // result arrives.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor("download toast", () -> toasted(R.string.download_pending));
        ShadowDownloadManager manager = shadowOf(context.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        // The title joins title and photographer with " - ", while the file name uses hyphens
        // instead, so "Title 3 - Ann 3" is saved as Title-3-Ann-3.jpg in the Download directory.
        assertEquals("Title 3 - Ann 3.jpg", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Title-3-Ann-3.jpg"));
        // The large image is fetched by type and count from the configured service URL.
        assertEquals(imageService().getBaseUrl() + "/api/v1/img/by-count/" + YS + "/3?imgType=large", request.getUri().toString());
        assertEquals("User-Agent", request.getRequestHeaders().get(0).first);
        // Only the User-Agent header's name is checked, not its value; App-Version follows it with
        // a fixed value.
        assertEquals(Pair.create("App-Version", "153"), request.getRequestHeaders().get(1));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof DownloadBroadcastReceiver));

        // Offline, the download stops with a no-internet toast.
        network(context, null);
        select(R.id.menu_download);
        waitFor("offline toast", () -> toasted(R.string.download_no_internet));
        // With this cache key stored, the next attempt is expected to end in the failed toast.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("cache_random_key", 7).commit();
        select(R.id.menu_download);
        waitFor("failed toast", () -> toasted(R.string.download_failed));
        // Only the first attempt reached the DownloadManager; both later ones stopped before
        // enqueueing.
        assertEquals(1, manager.getRequestCount());
    }

    /** The intent the menu's ShareActionProvider shares. */
    private Intent shared() {
        try {
            Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
            Method get = model.getDeclaredMethod("get", Context.class, String.class);
            Method intent = model.getDeclaredMethod("getIntent");
            get.setAccessible(true);
            intent.setAccessible(true);
            // Reads the intent held by the chooser model for share_history.xml through reflection;
            // any reflection failure fails the test.
            return (Intent) intent.invoke(get.invoke(null, activity, "share_history.xml"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shareGivesRemoteUrlAtOnceThenCachedPngOfTheShownPhoto() throws Exception {
        start();
        // The intent first carries only a remote URL; once the PNG is cached, EXTRA_TEXT holds
        // "title - photographer" for the shown photo.
        waitFor("PNG of photo 3", () -> "Title 3 - Ann 3".equals(shared().getStringExtra(Intent.EXTRA_TEXT)));
        assertEquals(Intent.ACTION_SEND, shared().getAction());
        // The cached image is exposed through the FileProvider as type-count.png.
        assertEquals("content://com.obdalio.natgeo.fileprovider/shared/" + YS + "-3.png",
                shared().getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A full stop and restart must keep the share intent following the shown page.
        controller.pause().stop().restart().start().resume();
        idle(100);
        pager(activity).setCurrentItem(1);
        // Right after swiping to photo 2 the intent has no text yet, and its stream is the remote
        // large-image URL, checked with startsWith so any extra query text is allowed.
        assertNull(shared().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shared().getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith(imageService().getBaseUrl() + "/api/v1/img/by-count/" + YS + "/2?imgType=large"));
        waitFor("PNG of photo 2", () -> "Title 2 - Ann 2".equals(shared().getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void castSendsTheShownPhotoToTheSession() throws Exception {
        start();
        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();
        CastSession session = sessions.startSession();
        try {
            pager(activity).setCurrentItem(1);
            // The first message sent after the swipe names photo 2 with its type and the English
            // language code.
            JSONObject sent = new JSONObject(session.getSentMessages().get(0).getValue());
            assertEquals("2 " + YS + " en", sent.get("count") + " " + sent.get("type") + " " + sent.get("lang"));
        } finally {
            sessions.endSession();
        }
    }

    @Test
    public void aboutSettingsRateAndFeedback() {
        start();
        select(R.id.menu_about);
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        // The about text shows the app version and the signed-in user's ID, each on its own line.
        assertEquals("App version: 8.0.3\nUser ID: " + FirebaseAuth.getInstance().getUid() + "\n",
                ((TextView) custom.getChildAt(0)).getText().toString());
        select(R.id.menu_settings);
        assertEquals("com.obdalio.natgeo.SettingsActivity", started().getComponent().getClassName());
        select(R.id.menu_rate_app);
        Intent market = started();
        assertEquals("market://details?id=com.obdalio.natgeo", market.getDataString());
        // The no-history flag keeps the store page out of the back stack.
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.obdalio.natgeo");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true); // nothing handles market: links now
        select(R.id.menu_feedback);
        // With market links unresolvable, feedback opens the web store URL instead.
        assertEquals(web, started().getData());
    }
}
