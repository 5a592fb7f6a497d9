/*
 * Robolectric tests for the photo widget receiver, its configuration screen and the wallpaper-info
 * widget. The helpers bind widget ids in the shadow AppWidgetManager and write each widget's
 * options into that widget's own preferences file. They then deliver update or lifecycle intents
 * straight to a receiver and read back the views the receivers rendered. Rendering is checked
 * through waitFor polling rather than at once, because the views and the saved state appear after
 * the triggering call returns. The configure tests share the controller and fragment fields, so
 * open() must run before choose() or save() touches them.
 */
package com.obdalio.natgeo.widget;

import static com.obdalio.natgeo.SettingsActivityTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.obdalio.imgservice.ImageService;
import com.obdalio.natgeo.ApodActivity;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.YSActivity;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.SummaryData;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo widget, its configuration screen and the wallpaper-info widget. */
public class WidgetTest extends AppTestBase {
    /**
     * Provider that place() and open() bind photo widget ids to; the wallpaper-info tests pass
     * their receiver class explicitly.
     */
    private static final Class<?> V2 = WidgetV2Receiver.class;
    /**
     * Set by open(); tests recreate or destroy the configure screen through it. Destroying it is
     * what empties an unsaved widget's prefs in the back-press test.
     */
    private ActivityController<WidgetV2Configure> controller;
    /**
     * Looked up only in open(), so after controller.recreate() it still refers to the fragment of
     * the first activity instance.
     */
    private PreferenceFragment fragment;

    /**
     * One shadow of the app-wide manager, so ids bound here and views rendered by the receivers
     * are read back from the same place.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    /**
     * Each widget id has its own preferences file, separate from the default preferences that hold
     * app-wide values such as the wallpaper photo.
     */
    private SharedPreferences prefs(int id) {
        return Utils.getWidgetSharedPreferences(context, id);
    }

    /** Places a widget and starts editing its options. */
    private SharedPreferences.Editor place(Class<?> provider, int id, String mode, String... sources) {
        // The id is bound before any update is sent for it. The editor is returned uncommitted so
        // callers can chain extra keys, and they must call commit() themselves. Passing no sources
        // stores an empty set, not a missing key.
        widgets().bindAppWidgetId(id, new ComponentName(context, provider));
        return prefs(id).edit().putString("widget_config_mode", mode)
                .putStringSet("widget_config_source", new HashSet<>(Arrays.asList(sources)));
    }

    private void update(AppWidgetProvider provider, int... ids) {
        // Hands the standard update action straight to onReceive instead of broadcasting it, so
        // only the given provider instance handles those ids.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    private boolean shows(int id, int viewId) {
        // This is null until a receiver has rendered the id, so shows() can be polled before the
        // first update lands. Once a view exists, a missing child id would throw instead of giving
        // false.
        View view = widgets().getViewFor(id);
        return view != null && view.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private String title(int id) {
        // Assumes a rendered view that contains the title TextView, so call it only after a wait
        // has seen the widget drawn.
        return ((TextView) widgets().getViewFor(id).findViewById(R.id.widget_title)).getText().toString();
    }

    private static String json(PhotoType type, int count) {
        // JSON form of a photo reference, the same form the receivers store as
        // widget_config_current and pass as the initial_photo extra.
        return Photo.getJson(new Photo(type, count)).toString();
    }

    private static Intent nextStarted() {
        // Removes the intent from Robolectric's queue of started activities, so each call returns
        // the next one, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private WidgetV2Configure open(int id) {
        // The id is bound before the screen starts, since the screen reads it from the configure
        // intent. setup() runs create through resume.
        widgets().bindAppWidgetId(id, new ComponentName(context, V2));
        controller = Robolectric.buildActivity(WidgetV2Configure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        // Gives work posted during setup time to run before the preference fragment is looked up
        // in its container.
        idle(50);
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.widget_v2_config_content);
        return controller.get();
    }

    /**
     * Taps the Save item of the toolbar menu and returns the latest toast, which is how the screen
     * reports each validation failure and the success.
     */
    private String save(Activity activity) {
        ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.widget_config_save, 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void withoutWidgetIdTheScreenToastsAndCancels() {
        // Built with no intent extras, so there is no widget id to configure.
        Activity activity = Robolectric.buildActivity(WidgetV2Configure.class).setup().get();
        assertEquals("Widget setup failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void saveChecksSourceModeAndIntervalThenCreatesTheWidget() {
        photo(YS, 1, "Fjord", "Ann");
        WidgetV2Configure activity = open(7);
        assertTrue(prefs(7).getBoolean("widget_config_show_title", false)); // defaults go to the widget's own file
        // Save checks the sources first, then the mode, then the interval. Each press stops at the
        // first gap and toasts it.
        assertEquals("Choose at least one photo source.", save(activity));
        choose(fragment, "widget_config_source", 0);
        assertEquals("Choose a mode.", save(activity));
        choose(fragment, "widget_config_mode", 0);
        // The first mode leaves the interval disabled. The second, stored below as random, enables
        // it and makes an interval required.
        assertFalse(fragment.findPreference("widget_config_interval").isEnabled());
        choose(fragment, "widget_config_mode", 1);
        assertTrue(fragment.findPreference("widget_config_interval").isEnabled());
        assertEquals("Choose an update interval.", save(activity));
        choose(fragment, "widget_config_interval", 0);
        SharedPreferences prefs = prefs(7);
        // Choices reach the widget's file as soon as they are picked, before any save. The first
        // interval entry is 3600000 ms, one hour.
        assertEquals("[ig-natgeoyourshot] random 3600000", prefs.getStringSet("widget_config_source", null) + " "
                + prefs.getString("widget_config_mode", null) + " " + prefs.getString("widget_config_interval", null));

        assertEquals("Creating widget.", save(activity));
        assertTrue(activity.isFinishing());
        // On success the screen returns RESULT_OK with the same widget id, as the widget host
        // expects from a configure activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Destroying after a save keeps the prefs, which the last assertion checks, unlike leaving
        // unsaved in the next test.
        controller.pause().stop().destroy();
        // The test sends no update of its own here; the first image must appear after the screen
        // closes.
        waitFor("the new widget", () -> shows(7, R.id.widget_image_view));
        assertEquals("Fjord", title(7));
        assertEquals("random", prefs.getString("widget_config_mode", null));
    }

    @Test
    public void backAsksFirstAndLeavingUnsavedClearsTheWidgetPrefs() {
        open(8);
        choose(fragment, "widget_config_source", 1);
        controller.recreate(); // as a rotation does
        // The choice survives the recreation because it already sits in the widget's file.
        assertTrue(prefs(8).contains("widget_config_source"));
        // Recreation makes a new activity instance, so take it from the controller and not from
        // open()'s return value.
        WidgetV2Configure activity = controller.get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave widget setup?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("The widget will not be created.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the dialog and keeps the user on the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(20);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(20);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // While the finishing activity is still alive the prefs remain; they are cleared only once
        // the controller destroys it.
        assertTrue(prefs(8).contains("widget_config_source"));
        controller.pause().stop().destroy();
        assertTrue(prefs(8).getAll().isEmpty());
    }

    @Test
    public void updateShowsTheNewestOrARandomPhotoAndTapOpensIt() {
        photo(YS, 1, "Fjord", "Ann");
        photo(APOD, 1, "Moon", null);
        photo(APOD, 2, "Nebula", null);
        // Widget 1 takes the newest photo across both sources. Widget 2 picks at random from YS,
        // which holds only Fjord, so its result is predictable.
        place(V2, 1, "latest", YS, APOD).commit();
        place(V2, 2, "random", YS).putBoolean("widget_config_show_title", false).commit();
        update(new WidgetV2Receiver(), 1, 2);
        waitFor("both photos", () -> shows(1, R.id.widget_image_view) && shows(2, R.id.widget_image_view));

        // The test expects APOD count 2, Nebula, as the newest of the three photos.
        assertEquals("Nebula", title(1));
        assertTrue(shows(1, R.id.widget_title));
        assertEquals("Fjord", title(2));
        assertFalse(shows(2, R.id.widget_title));
        ImageView image = widgets().getViewFor(1).findViewById(R.id.widget_image_view);
        // The drawn bitmap is as wide as the screen resolution that Utils reports.
        assertEquals(Utils.getScreenResolution(context).x, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // State is saved after the view appears, so it needs its own wait. The current photo is
        // then stored as the JSON of the photo shown.
        waitFor("saved state", () -> prefs(1).getLong("widget_config_last_updated", 0) > 0);
        assertEquals(json(PhotoType.APOD, 2), prefs(1).getString("widget_config_current", null));

        // A tap on the image opens the viewer for the photo's type, here ApodActivity, with the
        // same photo JSON as its initial_photo extra.
        image.performClick();
        Intent started = nextStarted();
        assertEquals(ApodActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(json(PhotoType.APOD, 2), started.getStringExtra("initial_photo"));
    }

    @Test
    public void failedUpdatesShowTheReloadPanelExceptAutomaticRandomOnes() throws Exception {
        photo(YS, 1, "Fjord", "Ann");
        photo(APOD, 1, "Moon", null);
        ImageService service = imageService();
        service.setFailing(true); // no summary yet
        // With no summary, even a latest widget can only show the reload panel.
        place(V2, 5, "latest", YS).commit();
        update(new WidgetV2Receiver(), 5);
        waitFor("the reload panel without a summary", () -> shows(5, R.id.widget_load_fail_panel));
        service.setFailing(false);
        // Widget 1 draws once successfully, so its timestamp can be compared after the failed
        // automatic refresh.
        place(V2, 1, "latest", YS).commit();
        update(new WidgetV2Receiver(), 1);
        waitFor("saved state", () -> prefs(1).getLong("widget_config_last_updated", 0) > 0);
        long drawn = prefs(1).getLong("widget_config_last_updated", 0);
        service.setFailing(true); // the summary stays cached; photo loads fail

        // Widget 1 is switched to random over APOD. The broadcast below is an automatic refresh
        // for just that id, with PARAM_MANUAL false.
        prefs(1).edit().putString("widget_config_mode", "random")
                .putStringSet("widget_config_source", new HashSet<>(Arrays.asList(APOD))).commit();
        context.sendBroadcast(new Intent(context, WidgetV2Receiver.class)
                .putExtra(WidgetUpdaterHelper.PARAM_WIDGET_ID, 1).putExtra(WidgetUpdaterHelper.PARAM_MANUAL, false));
        // The APOD data request proves the random load was tried and failed. Widget 1 must still
        // keep its old image and timestamp afterwards.
        waitFor("the failed random load", () -> service.requestCount("/api/v1/data/by-count/apod") > 0);

        // Widgets 2 and 3 use other modes over APOD, whose loads now fail. Widget 4 has no source,
        // and widget 6 has a source that is absent from the summary. Each must end on the reload
        // panel.
        place(V2, 2, "latest", APOD).commit();
        place(V2, 3, "sometimes", APOD).commit();
        place(V2, 4, "latest").commit(); // no source
        place(V2, 6, "latest", POTD).commit(); // no summary for its source
        update(new WidgetV2Receiver(), 2, 3, 4, 6);
        // The reload button's listener is the fail panel's last action, applied after its visibility.
        waitFor("the reload panels", () -> shows(2, R.id.widget_load_fail_panel) && shows(3, R.id.widget_load_fail_panel)
                && widgets().getViewFor(2).findViewById(R.id.widget_reload_btn).hasOnClickListeners()
                && shows(4, R.id.widget_load_fail_panel) && shows(6, R.id.widget_load_fail_panel));
        // A failed load records no update time.
        assertFalse(prefs(2).contains("widget_config_last_updated"));
        // The failed automatic random refresh left widget 1 untouched: it shows the same image and
        // has the same timestamp.
        assertTrue(shows(1, R.id.widget_image_view));
        assertEquals(drawn, prefs(1).getLong("widget_config_last_updated", 0));

        service.setFailing(false);
        // Reload retries once loads work again. Only Moon exists for APOD here, so latest draws
        // it.
        widgets().getViewFor(2).findViewById(R.id.widget_reload_btn).performClick();
        waitFor("the reloaded photo", () -> shows(2, R.id.widget_image_view));
        assertEquals("Moon", title(2));
    }

    @Test
    public void checkIfUpdateNeededRefreshesDueRandomAndChangedLatestWidgetsOnly() throws Exception {
        photo(YS, 1, "Fjord", "Ann");
        long now = System.currentTimeMillis();
        // Both random widgets have a one-hour interval. Widget 1 was updated 31 minutes ago and is
        // refreshed; widget 2 was updated 29 minutes ago and is not. So the due point falls
        // between 29 and 31 minutes into the hour.
        place(V2, 1, "random", YS).putString("widget_config_interval", "3600000")
                .putLong("widget_config_last_updated", now - 31 * 60000).commit();
        place(V2, 2, "random", YS).putString("widget_config_interval", "3600000")
                .putLong("widget_config_last_updated", now - 29 * 60000).commit();
        place(V2, 3, "latest", APOD).commit(); // no summary for its source; the widgets after it are still checked
        // Widget 7 already shows YS count 1 and has an update time. Widget 4 shows it but has no
        // time, and widget 5 has a time but no current photo. After the change the test expects 4
        // and 5 redrawn and 7 left alone.
        place(V2, 7, "latest", YS).putString("widget_config_current", json(PhotoType.YS, 1))
                .putLong("widget_config_last_updated", 1000).commit();
        place(V2, 4, "latest", YS).putString("widget_config_current", json(PhotoType.YS, 1)).commit();
        place(V2, 5, "latest", YS).putLong("widget_config_last_updated", 1000).commit();
        // The wallpaper-info widget belongs to another provider, and these checks must skip it.
        place(WidgetWallpaperInfoReceiver.class, 6, "wallpaper_info").commit();
        // A summary with a single YS entry, count 1, matching the one stored photo.
        SummaryData summary = new SummaryData("{\"data\":[{\"pdType\":\"" + YS + "\",\"count\":1,\"version\":1,"
                + "\"dateTime\":\"2026-12-02T00:00:00+00:00\"}]}");

        // With prev equal to itself, only the interval check for random widgets applies, so latest
        // widget 4 stays undrawn.
        summary.setPrev(summary); // unchanged
        WidgetUpdaterHelper.checkIfUpdateNeeded(context, summary, true);
        waitFor("the due random widget", () -> shows(1, R.id.widget_image_view));
        // A fixed idle gives any wrongly triggered update time to render before the null checks.
        idle(300);
        assertNull(widgets().getViewFor(4));
        summary.setPrev(null); // changed
        WidgetUpdaterHelper.checkIfUpdateNeeded(context, summary, true);
        waitFor("the latest widgets", () -> shows(4, R.id.widget_image_view) && shows(5, R.id.widget_image_view));
        idle(300);
        // Widget 2 is not yet due, 3 has no summary entry, 6 is the info widget and 7 already
        // shows the current photo.
        assertNull(widgets().getViewFor(2));
        assertNull(widgets().getViewFor(3));
        assertNull(widgets().getViewFor(6));
        assertNull(widgets().getViewFor(7));
    }

    @Test
    public void wallpaperInfoWidgetOpensTheCurrentWallpaperPhoto() {
        photo(YS, 1, "Fjord", "Ann").desc = "Cliffs";
        photo(YS, 2, "Dune", "Bo").desc = "Sand";
        // The wallpaper photo is kept in the app's default preferences, not in a widget file.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("wallpaper_current_photo", json(PhotoType.YS, 1)).commit();
        place(WidgetWallpaperInfoReceiver.class, 1, "latest").commit();
        update(new WidgetWallpaperInfoReceiver(), 1);
        waitFor("the info widget", () -> widgets().getViewFor(1) != null);
        // The widget was placed with mode latest, yet the info receiver stores wallpaper_info as
        // its mode.
        assertEquals("wallpaper_info", prefs(1).getString("widget_config_mode", null));

        widgets().getViewFor(1).findViewById(R.id.widget_wallpaper_info).performClick();
        Intent started = nextStarted();
        // The info widget opens its viewer with the show_wallpaper_photo flag set.
        assertTrue(started.getBooleanExtra("show_wallpaper_photo", false));
        // The started intent goes to a real YSActivity with two YS photos, and the pager is
        // expected to end on index 1.
        ViewPager pager = Robolectric.buildActivity(YSActivity.class, started).setup().get().findViewById(R.id.pager);
        waitFor("the pager", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // The pager moves to the wallpaper photo in a post after the count is set.
        waitFor("count 1 of 2 shown", () -> pager.getCurrentItem() == 1);
    }

    @Test
    public void restoreMovesAndDeleteClearsTheWidgetPrefs() {
        photo(YS, 1, "Fjord", "Ann");
        place(V2, 5, "latest", YS).putBoolean("widget_config_show_title", false).commit();
        // The new id 9 must be bound before the restore intent maps old id 5 onto it.
        widgets().bindAppWidgetId(9, new ComponentName(context, V2));
        new WidgetV2Receiver().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {5})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {9}));
        // Restore empties the old file at once. The new widget is drawn later with the moved
        // options, so its title stays hidden.
        assertTrue(prefs(5).getAll().isEmpty());
        waitFor("the restored widget", () -> prefs(9).contains("widget_config_current"));
        assertTrue(shows(9, R.id.widget_image_view));
        assertFalse(shows(9, R.id.widget_title));

        new WidgetV2Receiver().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));
        // Deletion clears the widget's prefs within onReceive itself, with no wait.
        assertTrue(prefs(9).getAll().isEmpty());
    }
}
