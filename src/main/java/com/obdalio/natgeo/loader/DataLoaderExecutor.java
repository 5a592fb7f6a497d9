package com.obdalio.natgeo.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdalio.natgeo.component.Photo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs loads one at a time on a single background thread and delivers results on the main thread.
 */
public class DataLoaderExecutor<P extends DataParser> {

    private static final String TAG = "DataLoaderAT";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private boolean backgroundTask = false;
    private DataLoader<P> dataLoader;

    public DataLoaderExecutor(Context context, Context glideContext) {
        this.context = context;
        this.dataLoader = new DataLoader<>(context, glideContext);
    }

    /**
     * Default timeout of 60 minutes, which executeAsync never applies.
     */
    public void executeAsync(Callback callback, Photo... photos) {
        executeAsync(callback, 60, TimeUnit.MINUTES, photos);
    }

    public void setBackgroundTask() {
        backgroundTask = true;
    }

    /**
     * Only the first photo is loaded; other photos and the timeout are ignored. The background
     * flag set here reaches both the summary loader and dataLoader.
     */
    public void executeAsync(Callback callback, int timeout, TimeUnit unit, Photo... photos) {

        SummaryDataLoader summaryDataLoader = new SummaryDataLoader(context);
        summaryDataLoader.setBackgroundTask(backgroundTask);
        dataLoader.setBackgroundTask(backgroundTask);

        executor.execute(() -> {
            LoadedData loadedData = dataLoader.loadData(photos[0]);
            // No callback runs once cancel has shut the executor down, even if the load finished
            // or its result was already posted.
            if (!executor.isShutdown() && !executor.isTerminated()) {
                handler.post(() -> { if (!executor.isShutdown()) callback.onComplete(loadedData); });
            }
        });
    }

    public void cancel() {
        executor.shutdownNow();
    }

    public interface Callback {
        void onComplete(LoadedData loadedData);
    }
}
