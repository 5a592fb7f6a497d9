/*
 * Runs one widget refresh as a WorkManager worker in a separate process. startRemoteWork wraps the
 * work in a CallbackToFutureAdapter future: it builds a WidgetUpdaterHelper from the worker's
 * input data, which carries the widget id and manual flag, runs doStuff synchronously and
 * completes the future with success once it returns. When doStuff throws, the exception leaves the
 * resolver and the adapter fails the future with it.
 */
package com.obdalio.natgeo.widget;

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

public class WidgetUpdaterBackgroundJob extends RemoteListenableWorker {
    private static final String TAG = "WidgetUpdaterBJob";

    public WidgetUpdaterBackgroundJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startRemoteWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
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

            Data receivedData = getInputData();
            new WidgetUpdaterHelper(getApplicationContext(), receivedData).doStuff();

            return completer.set(ListenableWorker.Result.success());
        });
    }
}
