/*
 * Widget receiver that writes the wallpaper-info mode into each updated widget's preferences. It
 * then hands the same IDs to WidgetBaseReceiver's update, so that update reads this mode.
 */
package com.obdalio.natgeo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.obdalio.natgeo.Utils;

public class WidgetWallpaperInfoReceiver extends WidgetBaseReceiver
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// force wallpaper info mode for every updated widget
		for (int widgetId : appWidgetIds)
		{
			Utils.getWidgetSharedPreferences(context, widgetId)
				.edit()
				.putString("widget_config_mode", WidgetType.WALLPAPER_INFO.getCode())
				.apply();
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
