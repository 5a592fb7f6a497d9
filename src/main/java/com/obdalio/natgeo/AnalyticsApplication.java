/*
 * Application class that lazily creates one analytics tracker from the global_tracker config and
 * caches it for the screens that ask for it.
 */
package com.obdalio.natgeo;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends MultiDexApplication {
    private Tracker mTracker;

    /**
     * Synchronized so two first calls racing still build a single tracker; with a null context and
     * no tracker yet it returns null.
     */
    synchronized public Tracker getDefaultTracker(Context context) {
        if ((mTracker == null) && (context != null)) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }
}
