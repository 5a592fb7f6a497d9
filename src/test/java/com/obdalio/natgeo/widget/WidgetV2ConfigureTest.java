package com.obdalio.natgeo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obdalio.natgeo.SettingsActivityTest.choose;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WidgetV2ConfigureTest extends AppTestBase {
    private ActivityController<WidgetV2Configure> controller;
    private PreferenceFragment fragment;

    private WidgetV2Configure open(int id) {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, WidgetV2Receiver.class));
        controller = Robolectric.buildActivity(WidgetV2Configure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        idle(50);
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.widget_v2_config_content);
        return controller.get();
    }

    private String save(Activity activity) {
        ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.widget_config_save, 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void withoutWidgetIdTheScreenToastsAndCancels() {
        Activity activity = Robolectric.buildActivity(WidgetV2Configure.class).setup().get();
        assertEquals("Widget setup failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void saveChecksSourceModeAndIntervalThenCreatesTheWidget() {
        photo(YS, 1, "Fjord", "Ann");
        WidgetV2Configure activity = open(7);
        assertEquals("Choose at least one photo source.", save(activity));
        choose(fragment, "widget_config_source", 0);
        assertEquals("Choose a mode.", save(activity));
        choose(fragment, "widget_config_mode", 0);
        assertFalse(fragment.findPreference("widget_config_interval").isEnabled());
        choose(fragment, "widget_config_mode", 1);
        assertTrue(fragment.findPreference("widget_config_interval").isEnabled());
        assertEquals("Choose an update interval.", save(activity));
        choose(fragment, "widget_config_interval", 0);
        SharedPreferences prefs = Utils.getWidgetSharedPreferences(context, 7);
        assertEquals("[ig-natgeoyourshot] random 3600000", prefs.getStringSet("widget_config_source", null) + " "
                + prefs.getString("widget_config_mode", null) + " " + prefs.getString("widget_config_interval", null));

        assertEquals("Creating widget.", save(activity));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        controller.pause().stop().destroy();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        waitFor("the new widget", () -> widgets.getViewFor(7) != null
                && "Fjord".contentEquals(((TextView) widgets.getViewFor(7).findViewById(R.id.widget_title)).getText()));
        assertEquals("random", prefs.getString("widget_config_mode", null));
    }

    @Test
    public void backAsksFirstAndLeavingUnsavedClearsTheWidgetPrefs() {
        WidgetV2Configure activity = open(8);
        choose(fragment, "widget_config_source", 1);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave widget setup?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("The widget will not be created.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(20);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(20);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(Utils.getWidgetSharedPreferences(context, 8).contains("widget_config_source"));
        controller.pause().stop().destroy();
        assertTrue(Utils.getWidgetSharedPreferences(context, 8).getAll().isEmpty());
    }
}
