/*
 * Settings screen: the activity logs a screen view to analytics and hosts a PreferenceFragment
 * loaded from R.xml.settings. The fragment listens to shared-preference changes only while
 * resumed, enables or disables dependent wallpaper preferences as choices change, and records
 * whether the widget or wallpaper needs regenerating. On pause it acts on those flags, refreshing
 * widgets and starting an asynchronous summary-data load that feeds a wallpaper update. The
 * tracker sits in a static field so the static nested fragment can send events.
 */
package com.obdalio.natgeo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obdalio.natgeo.loader.SummaryDataLoaderExecutor;
import com.obdalio.natgeo.wallpaper.WallpaperUpdaterHelper;
import com.obdalio.natgeo.widget.WidgetUpdaterHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsActivity extends AppCompatActivity {
    private final static String TAG = "SettingsActivity";
    /**
     * Static because SettingsFragment is a static nested class with no reference to the activity;
     * the fragment still checks it for null before use.
     */
    private static Tracker mTracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "Starting settings activity.");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // The cast assumes the application is an AnalyticsApplication.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker(this);
        mTracker.setScreenName("SettingsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        // On recreation this runs again and replaces the restored fragment with a fresh one under
        // the same tag.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settingsContent, new SettingsFragment(), "settings")
                .commit();
        final ActionBar actionBarObj = getSupportActionBar();
        if (actionBarObj != null) {
            actionBarObj.setDisplayHomeAsUpEnabled(true);
            actionBarObj.setTitle(R.string.settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves like back, returning to the previous screen.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set by onSharedPreferenceChanged and read in onPause, so several edits in one visit
         * produce one redraw when leaving the screen.
         */
        private boolean widgetRedrawNeeded = false; //True if change to system settings which requires us to redraw widget.
        private boolean wallpaperRedrawNeeded = false; //True if change wallpaper settings which requires us to regenerate image.

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            PreferenceScreen prefScreen = getPreferenceScreen();

            //Remove support for English names if system language is already English.
            if (Utils.getSystemLanguage().equals("en")) {
                final Preference enableEnglish = prefScreen.findPreference("use_english");
                prefScreen.removePreference(enableEnglish);
            }

            // wallpaper_screen lives inside the wallpaper_settings category, so it is removed from
            // that category rather than from the screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                final PreferenceCategory wallpaperSettings = (PreferenceCategory) prefScreen.findPreference("wallpaper_settings");
                final Preference wallpaperScreen = prefScreen.findPreference("wallpaper_screen");
                wallpaperSettings.removePreference(wallpaperScreen);
            }

            // Run once at creation so the enabled states match the stored values before any change
            // arrives.
            updateWallpaperPreferencesState();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only between onResume and onPause, so changes made while the screen is
            // not showing are not tracked.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            if (widgetRedrawNeeded) {
                WidgetUpdaterHelper.forceWidgetRefresh(getActivity());
            }

            if (wallpaperRedrawNeeded) {
                Log.d(TAG, "Updating wallpaper");

                // The application context is used for the loader and its callback, since the
                // fragment's activity may be finishing and the fragment detached by then.
                final Context appContext = getActivity().getApplicationContext();
                new SummaryDataLoaderExecutor(appContext).executeAsync((summaryData -> {
                    Log.d(TAG, "Got summary data. Triggering wallpaper update");
                    WallpaperUpdaterHelper.checkIfUpdateNeeded(appContext, summaryData, false, true);
                }), getActivity());
                // The toast only reports that the update started; the load completes after the
                // fragment has paused.
                Toast.makeText(getActivity(), R.string.wallpaper_update_started, Toast.LENGTH_SHORT).show();
            }

            // Called last, after the flags have been acted on while the activity is still
            // available.
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A use_english change sends an analytics event such as USE_ENGLISH_ENABLED and marks
            // the widget for redraw.
            if (key.equals("use_english")) {
                if (mTracker != null) {
                    boolean optionState = sharedPreferences.getBoolean("use_english", false);
                    mTracker.send(new HitBuilders.EventBuilder()
                                          .setCategory("SettingsUpdate")
                                          .setAction(String.format("USE_ENGLISH_%s", (optionState) ? "ENABLED" : "DISABLED"))
                                          .build());
                }
                widgetRedrawNeeded = true;
            } else if (key.equals("wallpaper_auto_update") ||
                       key.equals("wallpaper_source") ||
                       key.equals("wallpaper_mode") ||
                       key.equals("wallpaper_screen") ||
                       key.equals("wallpaper_rotate") ||
                       key.equals("wallpaper_stretch") ||
                       key.equals("wallpaper_scroll") ||
                       key.equals("wallpaper_bg")) {
                Log.d(TAG, "Wallpaper settings have changed.");

                // Any wallpaper key refreshes the dependent enabled states; the redraw flag then
                // mirrors auto-update, so turning auto-update off after other edits drops the
                // pending regeneration.
                updateWallpaperPreferencesState();
                wallpaperRedrawNeeded = sharedPreferences.getBoolean("wallpaper_auto_update", false);
            }
        }

        /**
         * Updates enabled/disabled flag based on user choices. For ex. if wallpaper updates are disabled then there is
         * no point in updating selection choices.
         */
        private void updateWallpaperPreferencesState() {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            final boolean isAutoEnabled = prefs.getBoolean("wallpaper_auto_update", false);
            updatePreferenceState(isAutoEnabled, "wallpaper_source", "wallpaper_mode", "wallpaper_update_interval");
            // The background choice applies only when stretching is off: auto on and stretch off
            // enables wallpaper_bg. Stretch defaults to true.
            updatePreferenceState(isAutoEnabled && !prefs.getBoolean("wallpaper_stretch", true), "wallpaper_bg");

            final String mode = prefs.getString("wallpaper_mode", "latest");
            final boolean useRandomMode = isAutoEnabled && mode.equals("random");
            // wallpaper_update_interval was already set by the first call and is overwritten here,
            // so it ends up enabled only when auto-update is on and the mode is random.
            updatePreferenceState(useRandomMode, "wallpaper_update_interval");
        }

        /**
         * Keys not found on the screen are skipped rather than failing.
         */
        private void updatePreferenceState(final boolean enabled, String... preferenceKeys) {
            for (String preferenceKey : preferenceKeys) {
                final Preference preference = getPreferenceScreen().findPreference(preferenceKey);
                if (preference != null) {
                    preference.setEnabled(enabled);
                }
            }
        }
    }
}
