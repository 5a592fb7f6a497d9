/*
 * Gives every test a freshly reset environment around one shared image service. Before each test
 * it empties the store, resets request counts and failure mode, and points the app at the service
 * through a system property. It also starts the start-up provider so WorkManager is initialised.
 * After each test it closes the work database and nulls library singletons, so the next test
 * rebuilds them. Helpers seed photos, fake connectivity and poll the main looper while real
 * threads run.
 */
package com.obdalio.natgeo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;
import com.obdalio.imgservice.ImageService;
import com.obdalio.imgservice.PhotoStore;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host side for the tests: the image-service stand-in (one per JVM, store refilled per test), the
 * WorkManager start-up provider that Robolectric does not create, and main-looper idling.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String YS = PhotoStore.YS;
    protected static final String APOD = PhotoStore.APOD;
    protected static final String POTD = PhotoStore.POTD;
    /**
     * Created lazily on first use and kept for the whole JVM; imageService is synchronized, so it
     * is assigned only once.
     */
    private static ImageService service;

    protected Context context;
    protected PhotoStore store;

    protected static synchronized ImageService imageService() throws Exception {
        if (service == null) {
            // Started with a key-store file and an empty store; later tests reuse this instance
            // instead of starting another.
            service = ImageService.start(Paths.get("stubs/imgservice.p12"), new PhotoStore());
        }
        return service;
    }

    @Before
    public void startHost() throws Exception {
        store = imageService().getStore();
        // Clearing per test keeps data seeded by one test out of the next; failure mode is reset
        // too because some tests switch it on.
        store.clear();
        imageService().resetCounts();
        imageService().setFailing(false);
        System.setProperty("imgservice.url", imageService().getBaseUrl());
        context = RuntimeEnvironment.getApplication();
        // Robolectric leaves the process name unset: WorkManager then ignores work as a secondary process.
        context.getApplicationInfo().processName = context.getPackageName();
        // Must follow the process-name fix above, since initialising WorkManager reads that name.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obdalio.natgeo.androidx-startup");
    }

    @After
    public void stopHost() throws Exception {
        // Lets late callbacks from worker threads post back before teardown.
        idle(200);
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) {
            workManager.getWorkTaskExecutor().getBackgroundExecutor().execute(() -> { });
            // Closing the database lets the next test's WorkManager open its own.
            workManager.getWorkDatabase().close();
        }
        // Nulling these statics makes the next test's provider setup build WorkManager and the
        // start-up initialiser anew, instead of keeping references to this test's application.
        setStatic(WorkManagerImpl.class, "sDefaultInstance");
        setStatic(WorkManagerImpl.class, "sDelegatedInstance");
        setStatic(AppInitializer.class, "sInstance");
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache"); // this test's cache dir
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        Glide.tearDown();
    }

    private static void setStatic(Class<?> klass, String name) throws Exception {
        Field field = klass.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Adds a record dated days before 2026-12-11 with the given title and photographer. */
    protected PhotoStore.Photo photo(String type, int count, String title, String photographer) {
        // Count n is dated 10 minus n days back, so count 1 gives 2026-12-02 and count 4 gives
        // 2026-12-05; higher counts are newer.
        return store.add(PhotoStore.record(type, count, LocalDate.of(2026, 12, 11).minusDays(10 - count), title, photographer));
    }

    /** Null: offline; else connected through that network type. */
    protected static void network(Context context, Integer type) {
        // A null network info reports no active network, which the app sees as offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper while real time passes, so worker threads can post back. */
    protected static void idle(long millis) {
        // Unlike waitFor, this always runs the full time; each round advances the looper clock by
        // 10 ms, then sleeps 10 ms of real time.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
        } while (System.nanoTime() < end);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 30 seconds, idling the looper before each check so posted callbacks have
        // run, then fails the test naming what it waited for.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until every work request of the worker class has finished, and returns them. */
    protected List<WorkInfo> waitForWork(Class<?> worker) {
        waitFor(worker.getSimpleName() + " to finish", () -> {
            List<WorkInfo> infos = workInfos(worker);
            // An empty list counts as unfinished, so the wait cannot end before any work has been
            // enqueued.
            return !infos.isEmpty() && infos.stream().allMatch(i -> i.getState().isFinished());
        });
        return workInfos(worker);
    }

    protected List<WorkInfo> workInfos(Class<?> worker) {
        try {
            // Work is looked up by the worker's full class name used as a tag; a failed lookup
            // becomes a test failure.
            return WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the polling loops still carry
            // on.
            Thread.currentThread().interrupt();
        }
    }
}
