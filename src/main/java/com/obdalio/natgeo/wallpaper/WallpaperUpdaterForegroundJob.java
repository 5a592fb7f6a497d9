package com.obdalio.natgeo.wallpaper;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class WallpaperUpdaterForegroundJob extends ListenableWorker {
  private static final String TAG = "WallpaperUpdaterBJob";

  public WallpaperUpdaterForegroundJob(@NonNull Context context,
                                       @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    // The returned completer is only a debug tag; the future is never completed here.
    return CallbackToFutureAdapter.getFuture((completer) -> {
      Log.d(TAG, "Starting WallpaperUpdaterForegroundJob.");
      Data data = this.getInputData();
      WallpaperUpdaterHelper h = new WallpaperUpdaterHelper(getApplicationContext(), data);
      // doStuff runs on the thread that called startWork, before the future is returned.
      h.doStuff();
      return completer;
    });
  }
}
