/*
 * Shows a short toast saying whether a DownloadManager download failed or succeeded once the
 * download finishes. It reads the download id from the completion broadcast, queries
 * DownloadManager for that one row and checks the row's status column. Other actions, an empty
 * cursor and any status other than failed or successful show nothing.
 */
package com.obdalio.natgeo.background;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.obdalio.natgeo.R;

import java.util.Objects;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = "DownloadBcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    String action = intent.getAction();
    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
      // requireNonNull throws if the broadcast carries no extras; a missing id falls back to -1.
      int downloadId = (int) Objects.requireNonNull(intent.getExtras()).getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadId);

      Cursor c = dm.query(query);
      if (c.moveToFirst()) {
        // The annotation silences the lint warning that getColumnIndex may return -1 for an
        // unknown column.
        @SuppressLint("Range") int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

        //Download failed.
        if (DownloadManager.STATUS_FAILED == status) {
          Log.d(TAG, "Download failed..");
          Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
        //Download complete.
        else if (DownloadManager.STATUS_SUCCESSFUL == status) {
          Log.d(TAG, "Download successful.");
          Toast.makeText(context,
              R.string.download_complete, Toast.LENGTH_SHORT).show();
        }
      }
      // The cursor is closed whether or not it held a row.
      c.close();
    }
  }
}
