/*
 * Migration step 1 turns the old boolean notification flag into a "notifications" string and
 * removes three obsolete preference keys. It then deletes the old data and image directories under
 * the cache and files directories. MigratorExecutor also runs it directly when no migration
 * version is stored yet.
 */
package com.obdalio.natgeo.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class InitialMigratorV1 implements Migrator {
    private static final String TAG = "InitialMigratorV1";
    private final WeakReference<Context> context;

    public InitialMigratorV1(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    public void doMigration() {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.get());
            // Only a stored true becomes "potd". A false or missing flag leaves "notifications"
            // untouched, and the flag itself is removed just below.
            if(pref.contains("show_notifications") && pref.getBoolean("show_notifications", false)){
                pref.edit().putString("notifications", "potd").apply();
            }

            pref.edit()
                    .remove("wallpaper_requested")
                    .remove("wallpaper_current")
                    .remove("show_notifications")
                    .apply();


            Log.d(TAG, "Cleaning up old data/img directories.");
            File cacheDir = new File(context.get().getCacheDir() + "/data/");
            File filesDir = new File(context.get().getFilesDir() + "/data/");
            File imgDir = new File(context.get().getFilesDir() + "/img/");
            deleteRecursive(cacheDir);
            deleteRecursive(filesDir);
            deleteRecursive(imgDir);

        } catch (Exception e) {
            Log.e(TAG, "Initial migrator failed to complete");
        }
    }

    /**
     * Deletion is depth-first: children go before their parent because File.delete fails on a
     * non-empty directory. A path that does not exist returns at once.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if(!fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
