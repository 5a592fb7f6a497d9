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
    // The future completes with success once doStuff returns; an exception thrown there fails it.
    return CallbackToFutureAdapter.getFuture((completer) -> {
      Log.d(TAG, "Starting WallpaperUpdaterForegroundJob.");
      Data data = this.getInputData();
      WallpaperUpdaterHelper h = new WallpaperUpdaterHelper(getApplicationContext(), data);
      // startWork is called on the main thread, where the photo cannot be loaded, so doStuff runs
      // on a thread of its own.
      new Thread(() -> {
        try {
          h.doStuff();
          completer.set(ListenableWorker.Result.success());
        } catch (Exception e) {
          completer.setException(e);
        }
      }).start();
      return TAG;
    });
  }
}
