/*
 * Runs one widget refresh as a WorkManager worker in the app's own process: startWork builds a
 * WidgetUpdaterHelper from the input data, runs doStuff synchronously inside the future's resolver
 * and reports success once it returns, while an exception from doStuff fails the future instead.
 */
package com.obdalio.natgeo.widget;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class WidgetUpdaterForegroundJob extends ListenableWorker {
    private static final String TAG = "WidgetUpdaterFJob";

    public WidgetUpdaterForegroundJob(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            Log.d(TAG, "Starting WallpaperUpdaterForegroundJob.");
            Data receivedData = getInputData();
            new WidgetUpdaterHelper(getApplicationContext(), receivedData).doStuff();
            return completer.set(ListenableWorker.Result.success());
        });
    }
}
