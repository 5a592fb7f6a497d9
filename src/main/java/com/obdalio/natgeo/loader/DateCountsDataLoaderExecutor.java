/*
 * Runs DateCountsDataLoader.loadData for one photo type and date on a background thread. It copies
 * the returned int array into a List<Integer> and posts the result to a main-thread Handler. Both
 * the success path and the failure path go through that Handler, so the callback always runs on
 * the main thread.
 */
package com.obdalio.natgeo.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdalio.natgeo.constant.PhotoType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DateCountsDataLoaderExecutor {
    private static final String TAG = "DateCountDataLoaderAT";

    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;

    private PhotoType pdType;
    private DateTime date;

    private DateCountsDataLoader dataLoader;

    public DateCountsDataLoaderExecutor(Context context, PhotoType pdType, DateTime date) {
        // A single-thread executor runs repeated executeAsync calls one at a time, in the order
        // they were submitted.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        this.context = context;

        this.pdType = pdType;
        this.date = date;

        dataLoader = new DateCountsDataLoader(context);
    }

    public interface Callback<T> {
        void onComplete(T result);
    }

    public void executeAsync(Callback<List<Integer>> callback) {
        executeAsync(callback, 60, TimeUnit.MINUTES);
    }

    public void executeAsync(Callback<List<Integer>> callback, int amount, TimeUnit unit) {
        executor.execute(() -> {
            int[] data = dataLoader.loadData(pdType, date);
            // A failed load (offline, non-200, bad JSON) hands the callback null.
            if (data == null) {
                handler.post(() -> callback.onComplete(null));
                return;
            }
            // Boxes each int in array order. An empty array gives an empty list, which the
            // callback can tell apart from the null failure result.
            List<Integer> list = new ArrayList<>(data.length);
            for (int each : data) {
                list.add(each);
            }

            handler.post(() -> callback.onComplete(list));
        });
    }
}
