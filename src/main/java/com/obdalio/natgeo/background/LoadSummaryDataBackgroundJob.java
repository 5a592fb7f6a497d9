/*
 * WorkManager worker that runs the summary data load in the process of the RemoteWorkerService
 * named in its input data. It turns the helper's callback into the future WorkManager waits on.
 * startRemoteWork builds a LoadSummaryDataHelper from the input data and starts its load. The
 * callback it passes fails the future with the IOException, or marks it successful on any
 * response. The foreground worker reuses the nested callback class.
 */
package com.obdalio.natgeo.background;

import android.content.Context;
import android.telecom.Call;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteListenableWorker;

import com.google.android.gms.common.api.Response;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Background work fetches latest summary data.
 */
public class LoadSummaryDataBackgroundJob extends RemoteListenableWorker {

  private static final String JOB_ID = "load_latest_data";

  private static final String TAG = "LoadSummaryDataBJob";

  public LoadSummaryDataBackgroundJob(Context context, WorkerParameters params) {
    super(context, params);
  }

  /**
   * Adapts Callback to a CallbackToFutureAdapter completer; neither the Call nor the Response
   * argument is read, which is why the helper can pass null for both.
   */
  static class DoPersonalStuffFutureCallback implements Callback {

    private final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    DoPersonalStuffFutureCallback(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
      this.completer = completer;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
      completer.setException(e);
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {
      completer.set(ListenableWorker.Result.success());
    }
  }

  @NotNull
  @Override
  public ListenableFuture<ListenableWorker.Result> startRemoteWork() {
    // doStuff starts asynchronous loading and returns at once; the callback completes the future
    // when the summary data has loaded or failed to.
    return CallbackToFutureAdapter.getFuture(completer -> {
      Callback callback = new DoPersonalStuffFutureCallback(completer);
      Log.d(TAG, "Starting LoadSummaryDataJob.");

      Data inputData = getInputData();

      LoadSummaryDataHelper loadSummaryDataHelper = new LoadSummaryDataHelper(getApplicationContext(), inputData);
      loadSummaryDataHelper.doStuff(callback);

      // The returned string serves only as the future's label in debug output.
      return TAG;
    });
  }
}
