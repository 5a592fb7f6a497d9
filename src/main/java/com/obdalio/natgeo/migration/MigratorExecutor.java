/*
 * Runs the app's versioned migrations in order on a single background thread and reports
 * completion on the main thread. The stored "migration" preference holds the highest version
 * applied. Each migrator with a greater version runs and then advances that value, so a later run
 * resumes after the last finished step. The caller's Callback.onComplete is posted to the main
 * looper after every step has been considered.
 */
package com.obdalio.natgeo.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MigratorExecutor {
    private static final String TAG = "MigrationController";
    private final static int APP_MIGRATION_VERSION = 1;

    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;

    public MigratorExecutor(Context context){
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that Callback.onComplete runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    public void executeAsync(Callback callback){
        executeAsync(callback, 60, TimeUnit.MINUTES);
    }

    public void executeAsync(Callback callback, int timeout, TimeUnit unit){
        executor.execute(() -> {
                    // This list must stay in ascending version order. currentVersion is
                    // overwritten with each migrator's version as it runs, so a lower version
                    // listed after a higher one would be skipped.
                    final List<Migrator> migrators = new ArrayList<>();

                    // Add the migrator here
                    migrators.add(new InitialMigratorV1(context));
                    migrators.add(new YourShotMigratorV2(context));
                    migrators.add(new FirebaseRegistrationMigratorV3(context));
                    migrators.add(new PotdDeprecationV4(context));

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                    // Set the initial migration state
                    if(!pref.contains("migration")) {
                        Log.d(TAG, "Setting initial migration version.");
                        // A missing key means no migration has ever been recorded. Step 1 runs
                        // directly here and version 1 is stored, so the loop below skips it and
                        // starts at step 2.
                        new InitialMigratorV1(context).doMigration();
                        pref.edit().putInt("migration", APP_MIGRATION_VERSION).apply();
                    }

                    int currentVersion = getCurrentVersion();

                    Log.i(TAG, String.format("App at migration version %d", currentVersion));
                    for(Migrator migrator : migrators){
                        if(currentVersion >= migrator.getVersion()) {
                            Log.d(TAG, String.format("Skipping migration %d", migrator.getVersion()));
                            continue;
                        }

                        Log.i(TAG, String.format("Starting migration %d", migrator.getVersion()));
                        migrator.doMigration();
                        currentVersion = migrator.getVersion();
                        // The version is saved after each step rather than once at the end. Each
                        // listed migrator catches its own exceptions, so a step is recorded even
                        // when it only logged a failure.
                        pref.edit().putInt("migration", currentVersion).apply();

                        Log.i(TAG, String.format("Finished migration %d", migrator.getVersion()));
                    }

                    Log.i(TAG, "Migration complete.");

                    handler.post(callback::onComplete);
                });
    }

    private int getCurrentVersion(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("migration", APP_MIGRATION_VERSION);
    }

    public interface Callback{
        void onComplete();
    }
}
