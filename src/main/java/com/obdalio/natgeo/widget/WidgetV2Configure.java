/*
 * Configuration screen for one home-screen widget. It reads the widget ID from the launching
 * intent and shows a preference fragment bound to that widget's own SharedPreferences file. On the
 * save menu item it checks the stored settings, then schedules the widget's update. The result
 * starts as cancelled and turns OK only after a valid save. The same success flag tells onDestroy
 * whether to wipe the widget's preferences when the screen finishes.
 */
package com.obdalio.natgeo.widget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obdalio.natgeo.R;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.constant.PhotoType;

import java.util.Set;

public class WidgetV2Configure extends AppCompatActivity
{
	private static final String TAG = "WidgetV2Configure";

	/**
	 * Argument key under which the activity hands the widget ID to the fragment; getWidgetId reads
	 * it back.
	 */
	private static final String WIDGET_ID = "widget_id";

	/** ID of the widget */
	private int widgetId = -1;

	private Intent activityResult = null;

	/**
	 * Set only after a valid save. While it is false, onDestroy wipes this widget's settings
	 * when the screen finishes.
	 */
	private boolean widget_creation_successful = false;

	/** Alert dialog to inform user about exiting the widget config. */
	private AlertDialog alertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "Starting widget config activity.");

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		// Falls back to INVALID_APPWIDGET_ID when the launcher sent no ID, which the check below
		// treats as failure.
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// prepare return value
		activityResult = new Intent();
		// The host reads the widget ID from the result extras, so both the cancelled and the OK
		// result carry it.
		activityResult.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// activity result as 'cancelled' in case we return back somehow
		setResult(RESULT_CANCELED, activityResult);

		// no valid widget ID was passed in
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			Log.d(TAG, "Widget ID is not valid. Cancelling config activity.");
			Toast.makeText(this, R.string.widget_config_failed, Toast.LENGTH_SHORT).show();
			finish();
		}

		setContentView(R.layout.widget_v2_config_activity);

		// config title as activity title
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(R.string.widget_config_title);

		// load preferences fragment
		Fragment fragment = new Fragment();
		Bundle args = new Bundle();
		args.putInt(WIDGET_ID, widgetId);
		fragment.setArguments(args);
		// Fragment extends android.preference.PreferenceFragment, so it goes through the platform
		// getFragmentManager rather than a support manager.
		getFragmentManager().beginTransaction().replace(R.id.widget_v2_config_content, fragment).commit();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(TAG, "Inflating menu");

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.widget_config_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "Menu item has been selected.");

		switch (item.getItemId())
		{
			case R.id.widget_config_save:
				// Returning false keeps the screen open; validateConfig has already shown a toast
				// naming the missing setting.
				if (validateConfig() == false)
				{
					Log.d(TAG, "Widget config is not valid.");
					return false;
				}

				Log.d(TAG, "Widget config is valid. Scheduling widget creation.");

				Toast.makeText(this, R.string.widget_config_creating, Toast.LENGTH_SHORT).show();
				WidgetUpdaterHelper.scheduleWidgetUpdate(this, true, widgetId, true);

				Log.d(TAG, "Widget creation successful.");

				// Must be set before finish(), otherwise onDestroy sees a finishing screen without
				// success and clears the settings just saved.
				widget_creation_successful = true;

				setResult(RESULT_OK, activityResult);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns false, after a toast, at the first gap it finds. The gaps are no photo source (null
	 * or an empty set), a mode WidgetType.get returns null for, or RANDOM mode without
	 * widget_config_interval. For example, a set source with mode RANDOM and no interval fails on
	 * the third check, while any other mode needs only a source and a mode.
	 */
	private boolean validateConfig()
	{
		Log.d(TAG, "Validating widget config settings.");

		SharedPreferences sharedPrefs = Utils.getWidgetSharedPreferences(this, widgetId);

		Log.d(TAG, String.format("Widget TYPE: %s.", sharedPrefs.getString("widget_config_mode", null)));

		Set<PhotoType> source = Utils.getWidgetConfigSource(sharedPrefs);

		if (source == null || source.size() == 0)
		{
			Log.d(TAG, "Widget source is not defined.");
			Toast.makeText(this, R.string.widget_config_source_required, Toast.LENGTH_SHORT).show();
			return false;
		}

		WidgetType type = WidgetType.get(sharedPrefs.getString("widget_config_mode", null));

		if(type == null)
		{
			Log.d(TAG, "Widget type is not defined.");
			Toast.makeText(this, R.string.widget_config_mode_required, Toast.LENGTH_SHORT).show();
			return false;
		}

		switch (type)
		{
			case RANDOM:
				// Only RANDOM needs an interval, matching the fragment, which enables the interval
				// preference for RANDOM alone.
				if (sharedPrefs.getString("widget_config_interval", null) == null)
				{
					Log.d(TAG, "Interval is not defined.");
					Toast.makeText(this, R.string.widget_config_interval_required, Toast.LENGTH_SHORT).show();
					return false;
				}
				break;

			default:
				break;
		}

		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Any exit without a successful save clears this widget's preferences, including leaving
		// through the back dialog; a rotation keeps them.
		if (!widget_creation_successful && isFinishing())
		{
			Log.d(TAG, "Removing widget config settings.");
			SharedPreferences sharedPrefs = Utils.getWidgetSharedPreferences(this, widgetId);
			// clear() empties the whole per-widget file, not just the keys this screen shows.
			sharedPrefs.edit().clear().apply();
		}

		super.onDestroy();
	}

	/**
	 * Dismissing the dialog here keeps it from outliving the window; the next back press builds a
	 * new one.
	 */
	@Override
	protected void onPause()
	{
		// dismiss alert dialog if present
		if (alertDialog != null)
			alertDialog.dismiss();

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Back asks first. "Yes" finishes with the result still cancelled, so onDestroy clears the
		// settings. "No" only closes the dialog, which is kept so onPause can dismiss it.
		alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.widget_config_exit_title)
			.setMessage(R.string.widget_config_exit_message)
			.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}
			)
			.setNegativeButton(R.string.no, null)
			.show();
	}


	/**
	 * Fragment with preferences.
	 */
	public static class Fragment extends PreferenceFragment
		implements
		SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			Log.d(TAG, "Creating widget config preferences fragment.");

			super.onCreate(savedInstanceState);

			Utils.getWidgetSharedPreferences(getActivity(), getWidgetId());

			// set shared preferences name from widget ID, before the preferences load from it
			getPreferenceManager().setSharedPreferencesName(Utils.getWidgetSharedPreferencesName(getWidgetId()));

			addPreferencesFromResource(R.xml.widget_v2_options);
		}

		private int getWidgetId()
		{
			return getArguments().getInt(WIDGET_ID);
		}

		@Override
		public void onResume()
		{
			super.onResume();

			// Registered only while resumed and removed in onPause, so edits made while the
			// fragment is paused do not trigger the handler.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause()
		{
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key)
		{
			final PreferenceScreen preferenceScreen = getPreferenceScreen();

			switch (key)
			{
				// widget source
				case "widget_config_source":
					Log.d(TAG, "Widget source type changed.");
					break;

				// widget mode
				case "widget_config_mode":

					Log.d(TAG, "Widget mode type changed.");
					WidgetType type = WidgetType.get(sp.getString(key, null));
					// The interval preference is enabled only while the chosen mode is RANDOM; any
					// other or unmapped mode disables it.
					preferenceScreen.findPreference("widget_config_interval").setEnabled(type == WidgetType.RANDOM);
					break;
			}
		}
	}
}
