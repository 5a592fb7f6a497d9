/*
 * Drives the settings screen through Robolectric the way a user would. open builds and sets up the
 * activity, then stores its PreferenceFragment in a shared field; choose clicks a preference's row
 * and, for list preferences, picks an item in the dialog; enabled reads which wallpaper
 * preferences are active. The tests check the stored defaults, the rules that enable preferences,
 * the English option under a non-English locale, and what leaving the screen triggers. Every
 * helper after open reads the fragment field, so each test must call open first and call it again
 * after any reopen.
 */
package com.obdalio.natgeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterForegroundJob;
import com.obdalio.natgeo.widget.WidgetWallpaperInfoReceiver;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {
    /**
     * Each open call sets this field, and a second open replaces it, so later helpers act on the
     * newest screen.
     */
    private PreferenceFragment fragment;

    @After
    public void resetLocale() {
        // Tests change the default locale; restoring it here keeps the next test from inheriting
        // German.
        Locale.setDefault(Locale.US);
    }

    private ActivityController<SettingsActivity> open(Intent intent) {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Idles before the lookup so the fragment added during setup is in place.
        idle(50);
        fragment = (PreferenceFragment) c.get().getFragmentManager().findFragmentByTag("settings");
        return c;
    }

    /** Clicks the preference's row as the user does, then picks item (if >= 0) of its list dialog. */
    public static void choose(PreferenceFragment fragment, String key, int item) {
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Scans the root adapter for the row whose item is the very same Preference object, then
        // clicks that row the way a tap would; a key with no row clicks nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list, i, i);
            }
        }
        // A negative item only clicks the row, which toggles a checkbox or leaves the opened
        // dialog to the caller, as with the colour picker.
        if (item >= 0) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog).clickOnItem(item);
            if (dialog.isShowing()) { // multi-choice lists are confirmed with OK
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        idle(20);
    }

    /**
     * Returns one digit per key in the fixed order source, mode, interval, background, with 1 for
     * enabled; for example "1101" means every one but the interval is enabled.
     */
    private String enabled() {
        StringBuilder out = new StringBuilder();
        for (String key : new String[] {"wallpaper_source", "wallpaper_mode", "wallpaper_update_interval", "wallpaper_bg"}) {
            out.append(fragment.findPreference(key).isEnabled() ? 1 : 0);
        }
        return out.toString();
    }

    @Test
    public void settingsItemOpensTheScreenWithEveryPreferenceAndUpGoesBack() throws Exception {
        android.app.Activity ys = LaunchTest.launch(context).get();
        LaunchTest.optionsMenu(ys).performIdentifierAction(R.id.menu_settings, 0);
        SettingsActivity settings = open(shadowOf(ys).getNextStartedActivity()).get();

        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        // Each preference's type and the default it stores, as the code reads them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder shown = new StringBuilder();
        for (String key : new String[] {"download_wifi_key", "notifications", "wallpaper_auto_update", "wallpaper_source",
                "wallpaper_mode", "wallpaper_update_interval", "wallpaper_screen", "wallpaper_rotate",
                "wallpaper_stretch", "wallpaper_scroll", "wallpaper_bg"}) {
            shown.append(fragment.findPreference(key).getClass().getSimpleName().replace("Preference", ""))
                    .append('=').append(prefs.getAll().get(key)).append(' ');
        }
        // Each entry is the class name without "Preference", then the stored value. null means the
        // key stores no default, and -16777216 is the signed int form of 0xFF000000, which the
        // next line checks.
        assertEquals("CheckBox=false MultiSelectList=null CheckBox=false MultiSelectList=[ig-natgeoyourshot] List=latest List=86400000 "
                + "List=2 List=0 CheckBox=true CheckBox=true ColorPicker=-16777216 ", shown.toString());
        assertEquals(0xFF000000, prefs.getInt("wallpaper_bg", 0));

        // The up item finishes the activity instead of starting another one.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void wallpaperPreferencesAreEnabledByAutoUpdateStretchAndMode() {
        open(null);
        // All four start disabled. Turning auto update on enables source and mode (1100), stretch
        // then enables the background colour (1101), and mode item 1 enables the interval (1111).
        assertEquals("0000", enabled());
        choose(fragment, "wallpaper_auto_update", -1);
        assertEquals("1100", enabled());
        choose(fragment, "wallpaper_stretch", -1);
        assertEquals("1101", enabled());
        choose(fragment, "wallpaper_mode", 1);
        assertEquals("1111", enabled());

        // Reopening reads the saved values, so the four stay enabled, and turning auto update off
        // disables all of them at once.
        open(null);
        assertEquals("1111", enabled());
        choose(fragment, "wallpaper_auto_update", -1);
        assertEquals("0000", enabled());
    }

    @Test
    public void useEnglishIsOfferedForOtherLanguagesAndLeavingAfterItsChangeRedrawsAllWidgets() {
        open(null);
        // Under the US locale the English option is absent.
        assertNull(fragment.findPreference("use_english"));
        assertNotNull(fragment.findPreference("wallpaper_screen"));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Binds widget 2 in wallpaper-info mode so the redraw has a widget to reach.
        widgets.bindAppWidgetId(2, new ComponentName(context, WidgetWallpaperInfoReceiver.class));
        Utils.getWidgetSharedPreferences(context, 2).edit().putString("widget_config_mode", "wallpaper_info").commit();

        Locale.setDefault(Locale.GERMANY);
        ActivityController<SettingsActivity> c = open(null);
        assertNotNull(fragment.findPreference("use_english"));
        choose(fragment, "use_english", -1);
        // Pausing is the leaving step; the widget's view only appears once the redraw has run.
        c.pause();
        waitFor("the widget redraw", () -> widgets.getViewFor(2) != null);
        List<Map<String, String>> hits = ((AnalyticsApplication) c.get().getApplication()).getDefaultTracker(context).getSentHits();
        // The newest analytics hit records the change as its event action, and no toast appears.
        assertEquals("USE_ENGLISH_ENABLED", hits.get(hits.size() - 1).get("&ea"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void leavingAfterWallpaperChangeReschedulesOnlyWithAutoUpdate() throws Exception {
        photo(YS, 1, "Fjord", "Ann");
        photo(YS, 2, "Dune", "Bo");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The latest photo is already the wallpaper: only an override reschedules it.
        prefs.edit().putString("wallpaper_current_photo", Photo.getJson(new Photo(PhotoType.YS, 2)).toString())
                .putLong("wallpaper_last_updated", System.currentTimeMillis()).commit();
        // Turns auto update on, picks source item 0 and rotation item 1 (stored as "90"), toggles
        // stretch and opens the colour dialog.
        ActivityController<SettingsActivity> c = open(null);
        choose(fragment, "wallpaper_auto_update", -1);
        choose(fragment, "wallpaper_source", 0);
        choose(fragment, "wallpaper_rotate", 1);
        choose(fragment, "wallpaper_stretch", -1);
        choose(fragment, "wallpaper_bg", -1);
        // The swatches are the first child of the dialog's content view; clicking the last one
        // stores 0xFF0000FF.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        swatches.getChildAt(swatches.getChildCount() - 1).performClick();
        assertEquals(0xFF0000FF, prefs.getInt("wallpaper_bg", 0));
        assertEquals("90", prefs.getString("wallpaper_rotate", null));
        // After Back and the full teardown, the changed settings show the start toast and enqueue
        // exactly one foreground wallpaper job.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertEquals("Wallpaper update started.", ShadowToast.getTextOfLatestToast());
        waitFor("the wallpaper work", () -> workInfos(WallpaperUpdaterForegroundJob.class).size() == 1);

        // Second visit: auto update goes off before rotation changes, so leaving starts nothing.
        // The job count stays at 1, and the summary was requested only once across both visits.
        ShadowToast.reset();
        c = open(null);
        choose(fragment, "wallpaper_auto_update", -1);
        choose(fragment, "wallpaper_rotate", 2);
        c.pause();
        idle(500);
        assertFalse(ShadowToast.showedToast("Wallpaper update started."));
        assertEquals(1, workInfos(WallpaperUpdaterForegroundJob.class).size());
        assertEquals(1, imageService().requestCount("/api/v1/summary"));
    }
}
