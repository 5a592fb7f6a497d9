/*
 * WorkManager worker that runs the summary data load in the app's own process. startWork starts a
 * LoadSummaryDataHelper on the input data and completes the returned future through the background
 * worker's callback class: success on a response, an exception on failure.
 */
package com.obdalio.natgeo.background;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class LoadSummaryDataForegroundJob extends ListenableWorker {

  private static final String TAG = "LoadSummaryDataFJob";

  public LoadSummaryDataForegroundJob(Context context, WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    // Same as the background job but runs in the app process; the future completes when loading
    // does.
    return CallbackToFutureAdapter.getFuture(completer -> {
      Log.d(TAG, "Starting LoadSummaryDataJob.");

      Data inputData = getInputData();

      LoadSummaryDataHelper loadSummaryDataHelper = new LoadSummaryDataHelper(getApplicationContext(), inputData);
      loadSummaryDataHelper.doStuff(new LoadSummaryDataBackgroundJob.DoPersonalStuffFutureCallback(completer));
      // The tag only labels the future in debug output.
      return TAG;
    });
  }
}
