/*
 * Deletes files last modified more than a month ago from three cache directories whenever a
 * broadcast arrives. Each directory is listed through the same age filter and every match is
 * deleted. A directory that is missing or can't be read makes listFiles return null and is
 * skipped. Delete results are ignored, so a file that can't be removed is simply tried again on
 * the next broadcast.
 */
package com.obdalio.natgeo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

import org.joda.time.DateTime;

public class CleanupReceiver extends BroadcastReceiver {

  private static final String TAG = "CleanupReceiver";
  private static final int EXPIRY_MONTHS = 1;

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Cleaning up old data.");

    File imgCacheDirectory = new File(context.getCacheDir() + "img");
    File dataCacheDirectory = new File(context.getCacheDir() + "data");
    File sharedCacheDirectory = new File(context.getCacheDir(), "shared");

    File[] oldImgFiles = imgCacheDirectory.listFiles(new OldFilesFilter());
    if (oldImgFiles != null) {
      for (File file : oldImgFiles) {
        file.delete();
      }
    }

    File[] oldSummaryDataFiles = dataCacheDirectory.listFiles(new OldFilesFilter());
    if (oldSummaryDataFiles != null) {
      for (File file : oldSummaryDataFiles) {
        file.delete();
      }
    }

    File[] oldSharedFiles = sharedCacheDirectory.listFiles(new OldFilesFilter());
    if (oldSharedFiles != null) {
      for (File file : oldSharedFiles) {
        file.delete();
      }
    }

    Log.d(TAG, "Finished cleaning up old data.");
  }

  private class OldFilesFilter implements FilenameFilter {

    /**
     * The cutoff is fixed when the filter is created, so every file in one listing is compared
     * against the same instant: one calendar month before that listing started.
     */
    private final DateTime earliest = new DateTime().minusMonths(EXPIRY_MONTHS);

    public boolean accept(File dir, String name) {
      File file = new File(dir, name);

      DateTime dateTime = new DateTime(file.lastModified());
      return dateTime.isBefore(earliest);
    }
  }
}
