/*
 * Checks SummaryDataLoader's cache rules through its YS count. A fresh download is written to the
 * summary file and reused without a request while the file is new. Once the file's time is set to
 * 0 the cache counts as expired. Even then it is still returned on the main thread, offline, on
 * mobile data when the background task is limited by download_wifi_key, and on a server error.
 */
package com.obdalio.natgeo.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.constant.PhotoType;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class SummaryDataLoaderTest extends AppTestBase {

    /** Runs off the main thread, as the app's executors do. */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get blocks until the thread ends and rethrows what the call threw, wrapped in an
        // ExecutionException.
        return task.get();
    }

    private SummaryData load(boolean background) throws Exception {
        SummaryDataLoader loader = new SummaryDataLoader(context);
        loader.setBackgroundTask(background);
        return offMain(loader::loadData);
    }

    private static int ys(SummaryData data) {
        return data.getForPdType(PhotoType.YS).getCount();
    }

    private int requests() throws Exception {
        return imageService().requestCount("/api/v1/summary");
    }

    @Test
    public void downloadsWritesCacheAndServesFreshCacheWithoutNetwork() throws Exception {
        // With photo 1 seeded but no cache yet, the main-thread call below gets null without
        // making a request.
        photo(YS, 1, "a", "A");
        assertNull("main thread", new SummaryDataLoader(context).loadData());
        assertEquals(0, requests());
        SummaryData data = load(false);
        assertEquals(1, ys(data));
        assertTrue(data.hasSomethingChanged());
        assertTrue(Utils.getSummaryDataFile(context).exists());

        photo(YS, 2, "b", "B");
        SummaryData cached = load(false);
        assertEquals(1, ys(cached));
        // The second load sees 1 although photo 2 now exists, because the cache is still fresh.
        assertFalse(cached.hasSomethingChanged());
        assertEquals(1, requests());
    }

    @Test
    public void expiredCacheIsRefreshedOrServedWhenTheNetworkFails() throws Exception {
        photo(YS, 1, "a", "A");
        load(false);
        File cache = Utils.getSummaryDataFile(context);
        cache.setLastModified(0);
        photo(YS, 2, "b", "B");

        assertEquals("main thread", 1, ys(new SummaryDataLoader(context).loadData()));
        network(context, null);
        assertEquals("offline", 1, ys(load(false)));
        network(context, ConnectivityManager.TYPE_MOBILE);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("download_wifi_key", true).commit();
        assertEquals("background off wifi", 1, ys(load(true)));
        assertEquals(1, requests());
        imageService().setFailing(true);
        assertEquals("server error", 1, ys(load(false)));
        assertEquals(2, requests());

        imageService().setFailing(false);
        network(context, ConnectivityManager.TYPE_WIFI);
        SummaryData fresh = load(true);
        assertEquals(2, ys(fresh));
        // The refreshed summary carries the cached one as prev, with counts 2 against 1, and
        // reports a change. The same content fetched again after a new expiry reports none.
        assertEquals(1, ys(fresh.getPrev()));
        assertTrue(fresh.hasSomethingChanged());
        cache.setLastModified(0);
        assertFalse(load(false).hasSomethingChanged());
    }
}
