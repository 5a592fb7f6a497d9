/*
 * Runs a wallpaper update as a WorkManager worker in a remote process. It rebuilds a
 * WallpaperUpdaterHelper from the worker's input data and runs doStuff synchronously inside the
 * future's setup callback, so the future completes with success only after doStuff returns. An
 * exception thrown by doStuff escapes the callback, and CallbackToFutureAdapter turns it into a
 * failed future.
 */
package com.obdalio.natgeo.wallpaper;

import android.content.Context;
import android.telecom.Call;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteListenableWorker;

import com.obdalio.natgeo.background.Callback;
import com.google.android.gms.common.api.Response;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public class WallpaperUpdaterBackgroundJob extends RemoteListenableWorker {
  private static final String TAG = "WallpaperUpdaterBJob";

  public WallpaperUpdaterBackgroundJob(@NonNull Context context,
                                       @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public ListenableFuture<ListenableWorker.Result> startRemoteWork() {
    return CallbackToFutureAdapter.getFuture((completer) -> {
      Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          completer.setException(e);
        }

        @Override
        public void onResponse(Call call, Response response) {
          completer.set(ListenableWorker.Result.success());
        }
      };

      Data data = this.getInputData();
      WallpaperUpdaterHelper h = new WallpaperUpdaterHelper(getApplicationContext(), data);
      h.doStuff();
      // completer.set returns a boolean, and that value becomes the future's debug tag.
      return completer.set(ListenableWorker.Result.success());
    });
  }
}
