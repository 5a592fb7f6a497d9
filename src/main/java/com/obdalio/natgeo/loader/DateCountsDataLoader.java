/*
 * Fetches a list of integer counts for a photo type and date from the server over HTTPS, using the
 * signed-in user's id for the connection. The single loadData method refuses to run on the main
 * thread, checks connectivity, then reads the response body as a JSON array of ints. It reports
 * every failure by returning null rather than throwing. IO failures go to Crashlytics as
 * exceptions only when a connection test still succeeds.
 */
package com.obdalio.natgeo.loader;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.constant.PhotoType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Data loading class that loads the date counts from the server.
 */
public class DateCountsDataLoader {

    private static final String TAG = "DateCountsDataLoader";
    private final Context context;
    private FirebaseAuth mAuth;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public DateCountsDataLoader(Context context) {
        this.context = context;
        this.mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Returns one int per array element, in array order: a body of [3,0,5] gives {3, 0, 5}, and an
     * empty array gives a zero-length result.
     */
    public int[] loadData(PhotoType photoType, DateTime date) {
        Log.d(TAG, "Starting date count data load.");

        String dateCountsUrlString = Utils.getDateCountUrl(photoType, date);
        Log.d(TAG, String.format("Starting data load. URL: %s", dateCountsUrlString));

        /* Do not load on the main thread. */
        if (Looper.myLooper() == Looper.getMainLooper()){
            // Network I/O on the Android main thread is rejected by the platform, so callers must
            // run this on a worker thread; here it simply returns null.
            Log.d(TAG, "Running on main thread. Not loading data.");
            return null;
        }

        /*
         * Download the data from the web.
         */
        Log.d(TAG, "Loading data from server.");
        if (!Utils.isOnline(context)) {
            Log.d(TAG, "Device is not online. Can't load data.");
            return null;
        }

        /*
         * Load data from server.
         */
        int[] counts;
        try {
            HttpsURLConnection connection = Utils.getConnection(dateCountsUrlString, mAuth.getUid());

            /*
             * Process the response code.
             */
            if (connection.getResponseCode() == 200) {
                Log.d(TAG, "Received data from data load request.");

                /*
                 * If equal to 200, it is ok.
                 */
                JSONArray ja = new JSONArray(Utils.inputStreamToString(connection.getInputStream()));
                // An element that cannot be read as an int throws JSONException, which drops the
                // partly filled array and returns null.
                counts = new int[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    counts[i] = ja.getInt(i);
                }

            } else {
                /*
                 * If data not found return null
                 */
                Log.w(TAG, "Failed to load data. Response code invalid");
                // Any status other than 200 returns null without reporting to Crashlytics.
                return null;
            }
        } catch (IOException e) {
            crashlytics.setUserId(mAuth.getUid());
            // With no internet, the failure is only logged as a message, not recorded as an
            // exception.
            if (!Utils.testConnection()) {
                crashlytics.log("Data load failed. No internet detected");
                Log.w(TAG, "Data load failed. No internet detected");

            } else {
                crashlytics.recordException(e);
                Log.e(TAG, "An error occurred while loading/parsing JSON data. IO Exception", e);
            }
            return null;
        } catch (JSONException e) {
            crashlytics.setUserId(mAuth.getUid());
            crashlytics.recordException(e);
            Log.e(TAG, "An error occurred while loading/parsing JSON data. JSON Exception", e);
            return null;
        }

        return counts;
    }

}
