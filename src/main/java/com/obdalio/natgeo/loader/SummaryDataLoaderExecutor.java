/*
 * Starts a new thread for each executeAsync call; the thread runs a SummaryDataLoader and hands
 * its possibly null result to the callback. The callback runs on the activity's UI thread, or on
 * the loader thread when no activity is given. setBackgroundTask must be called before
 * executeAsync, because the flag is copied into the loader when the call is made.
 */
package com.obdalio.natgeo.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SummaryDataLoaderExecutor {
    private static final String TAG = "SummaryDataLoaderAT";

    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private boolean backgroundTask = false;


    public SummaryDataLoaderExecutor(Context context) {
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        this.context = context;

    }

    public interface Callback<T> {
        void onComplete(T summaryData);
    }

    public void executeAsync(Callback<SummaryData> callback, Activity activity) {
        executeAsync(callback, activity,60, TimeUnit.MINUTES);
    }

    /**
     * One-way switch with no call that clears it, so it stays set for every later executeAsync.
     */
    public void setBackgroundTask () {
        backgroundTask = true;
    }

    public void executeAsync(Callback<SummaryData> callback, Activity activity, int amount, TimeUnit unit) {
        SummaryDataLoader loader = new SummaryDataLoader(context);
        loader.setBackgroundTask(backgroundTask);

        new Thread(() -> {
            SummaryData data = loader.loadData();
            if (activity != null) {
                activity.runOnUiThread(() -> callback.onComplete(data));
            } else {
                callback.onComplete(data);
            }
        }).start();
    }

}
