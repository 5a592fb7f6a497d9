/*
 * Turns app widget broadcasts into widget refreshes and keeps each widget's own SharedPreferences
 * file in step with its lifecycle. Every refresh goes through
 * WidgetUpdaterHelper.scheduleWidgetUpdate, which runs the update on a new thread. onReceive first
 * lets AppWidgetProvider dispatch the standard widget actions to onUpdate, onRestored, onDeleted
 * and the rest, then handles the reload broadcast that carries the helper's widget-id extra.
 * Settings are stored per widget id, so a restore copies them from the old ids to the new ones and
 * a deletion clears them.
 */
package com.obdalio.natgeo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obdalio.natgeo.Utils;

import java.util.Map;
import java.util.Set;

public class WidgetBaseReceiver extends AppWidgetProvider {
    private static final String TAG = "WidgetBaseReceiver";

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        Log.d(TAG, "Received onReceive signal.");
        super.onReceive(context, intent);
        // System widget broadcasts carry their ids under AppWidgetManager keys rather than
        // PARAM_WIDGET_ID, so they stop here after the superclass dispatch; the extra comes from
        // the fail panel's reload button, which also sends the manual flag, read here with false
        // as default.
        if (!intent.hasExtra(WidgetUpdaterHelper.PARAM_WIDGET_ID)) {
            Log.d(TAG, "No widget ID in intent. Skipping update");
            return;
        }
        int widgetId = intent.getIntExtra(WidgetUpdaterHelper.PARAM_WIDGET_ID, 0);
        boolean isManual = intent.getBooleanExtra(WidgetUpdaterHelper.PARAM_MANUAL, false);
        WidgetUpdaterHelper.scheduleWidgetUpdate(context, true, widgetId, isManual);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "Received onUpdate signal.");
        for (int widgetId : appWidgetIds) {
            // The system's update for a placed widget is passed on as manual, so the widget shows
            // the loading spinner first and the reload panel on failure.
            WidgetUpdaterHelper.scheduleWidgetUpdate(context, true, widgetId, true);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.d(TAG, "Restoring all widgets.");
        // The two arrays are read as parallel: the settings of oldWidgetIds[i] move to
        // newWidgetIds[i].
        for (int i = 0; i < oldWidgetIds.length; i++) {
            int oldWidgetId = oldWidgetIds[i];
            int newWidgetId = newWidgetIds[i];
            Log.d(TAG, String.format("Replacing widget shared prefs. oldWidgetId: %d, newWidgetId: %d", oldWidgetId, newWidgetId));

            SharedPreferences oldWidgetConfigSharedPrefs = Utils.getWidgetSharedPreferences(context, oldWidgetId);
            // The new id's file is cleared in the same editor before the copy, so after apply it
            // holds only the old widget's keys.
            SharedPreferences.Editor editor = Utils.getWidgetSharedPreferences(context, newWidgetId).edit().clear();
            for (Map.Entry<String, ?> entry : oldWidgetConfigSharedPrefs.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Each value is copied with its own type: the five scalar types and string sets,
                // such as the widget's sources.
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (int) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(key, (Set<String>) value);
                }
            }
            editor.apply();
            // The values were already put into the new editor, so clearing the old file now leaves
            // only the new id's copy.
            oldWidgetConfigSharedPrefs.edit().clear().apply();
        }
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "Received onEnabled signal.");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "Received onDisabled signal.");
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] removedWidgetIds) {
        Log.d(TAG, "Received onDeleted signal.");
        for (int removedId : removedWidgetIds) {
            Log.d(TAG, String.format("Removing widget config settings. WidgetID: %d", removedId));
            // Removing a widget drops its whole settings file: mode, sources and last-update
            // record alike.
            Utils.getWidgetSharedPreferences(context, removedId).edit().clear().apply();
        }
        super.onDeleted(context, removedWidgetIds);
    }
}
