/*
 * Enqueues a one-off summary data load through LoadSummaryDataHelper whenever a broadcast arrives,
 * using the background worker that runs in the remote worker service.
 */
package com.obdalio.natgeo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LoadLatestDataReceiver extends BroadcastReceiver {
  private static final String TAG = "LoadLatestDataReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Scheduling load latest data job.");
    LoadSummaryDataHelper.schedule(context, true);
  }
}
