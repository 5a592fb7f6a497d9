/*
 * Fetches the summary JSON through a file cache. A cached copy younger than one hour is returned
 * directly. Otherwise, when off the main thread and network conditions allow, the server copy is
 * downloaded, written over the cache file and returned with the earlier data chained as its prev.
 * Every failure path falls back to the parsed cached copy, which may be null.
 */
package com.obdalio.natgeo.loader;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryDataLoader {
    private static final String TAG = "SummaryDataLoader";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long CACHE_EXPIRY = 60 * 60 * 1000;

    private final Context context;
    private FirebaseAuth mAuth;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * When true, loads are also skipped on a non-Wi-Fi connection if the Wi-Fi-only setting is on.
     */
    private boolean backgroundTask = false;


    public SummaryDataLoader(Context context) {
        this.context = context;
        mAuth = FirebaseAuth.getInstance();
    }

    public SummaryData loadData() {
        Log.d(TAG, "Starting summary data load.");
        SummaryData data = loadJson();

        if (data == null) {
            Log.d(TAG, "Data load failed.");
            return null;
        }

        Log.d(TAG, "Loaded summary data successfully");
        return data;
    }

    private SummaryData loadJson() {
        String url = Utils.getSummaryDataUrl();
        Log.d(TAG, String.format("Starting data load. URL: %s", url));

        File cacheFile = Utils.getSummaryDataFile(context);

        SummaryData data = null;

        if (cacheFile.exists()) {
            Log.d(TAG, "Loading from cache.");
            try {
                Log.d(TAG, "Parsing JSON from cached data file.");
                data = new SummaryData(Utils.inputStreamToString(new FileInputStream(cacheFile)));
                Log.d(TAG, "Successfully parsed JSON from cached data file.");
            } catch (JSONException | IOException e) {
                crashlytics.setUserId(mAuth.getUid());
                crashlytics.recordException(e);
                Log.w(TAG, "Failed to parse JSON from file.", e);
            }

            // Points the cached object at itself, so hasSomethingChanged compares it with itself.
            // When every entry has a known type that appears only once, that comparison reports no
            // change, so a cache hit reads as unchanged.
            if (data != null) data.setPrev(data);

            long lastModified = cacheFile.lastModified();

            // Freshness uses the file's modification time, which each successful save rewrites.
            // For example, a file written 59 minutes ago is served without a network call, while
            // one written 61 minutes ago falls through to a reload attempt.
            if (data != null && lastModified + CACHE_EXPIRY > System.currentTimeMillis()) {
                Log.d(TAG, "Summary data is in cache and cache hasn't expired");
                return data;
            }
        }

        // Don't load data on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(TAG, "Running on main thread. Not loading data.");
            return data;
        }

        Log.d(TAG, "Loading data from server.");

        if (!Utils.isOnline(context)) {
            Log.d(TAG, "Device is not online. Returning any cached data.");
            return data;
        } else if (isBackgroundTask() && Utils.isWifiDisconnected(context) && Utils.isSettingWifiOnly(context)) {
            Log.d(TAG, "Device is not connected to wifi. Returning any cached data");
            return data;
        }

        try {
            HttpsURLConnection connection = Utils.getConnection(url, mAuth.getUid());

            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.w(TAG, "Failed to load data. Not found status returned. Response code invalid. Returning any cached data");
                return data;
            }
            Log.d(TAG, "Received data from data load request.");
            SummaryData newData = new SummaryData(Utils.inputStreamToString(connection.getInputStream()));
            Log.d(TAG, "Parsed JSON from data load request.");

            // Chains the cached copy, or null when there was none or it failed to parse, so
            // hasSomethingChanged compares the new data against the old.
            newData.setPrev(data);
            try {
                // If the write fails, the downloaded data is dropped and the older cached copy is
                // returned instead.
                saveFile(cacheFile, newData);
            } catch (IOException e) {
                crashlytics.setUserId(mAuth.getUid());
                crashlytics.recordException(e);
                Log.d(TAG, "Failed to save data. Returning any cache data", e);
                return data;
            }
            Log.d(TAG, "Successfully loaded data.");
            return newData;
        } catch (IOException e) {
            crashlytics.setUserId(mAuth.getUid());
            // A failed connectivity test treats the error as being offline, so it is only logged
            // to Crashlytics, not recorded as an exception.
            if (!Utils.testConnection()) {
                crashlytics.log("Data load failed. No internet detected");
                Log.w(TAG, "Data load failed. No internet detected. Returning any cache data");
            } else {
                crashlytics.recordException(e);
                Log.e(TAG, "An error occurred while loading/parsing JSON data. IO Exception. Returning any cached data", e);
            }
            return data;
        } catch (JSONException e) {
            crashlytics.setUserId(mAuth.getUid());
            crashlytics.recordException(e);
            Log.e(TAG, "An error occurred while loading/parsing JSON data. JSON Exception. Returning any cached data", e);
            return data;
        }
    }

    private void saveFile(File file, JSONObject jsonObject) throws IOException {
        Log.d(TAG, String.format("Saving JSON file. Filename: %s", file.getName()));

        // Creates the cache directory if needed. FileWriter truncates any existing file, and
        // try-with-resources closes the writer even when write throws.
        file.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(jsonObject.toString());
            writer.flush();
        }

        Log.d(TAG, "Successfully saved JSON file.");
    }

    private boolean isBackgroundTask() {
        return backgroundTask;
    }

    public void setBackgroundTask(boolean backgroundTask) {
        this.backgroundTask = backgroundTask;
    }
}
