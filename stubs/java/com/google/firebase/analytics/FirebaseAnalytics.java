// Stand-in for the Firebase Analytics SDK: no Firebase project or Google server can be had here to
// receive events. Logs each event.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /**
     * Only logs; nothing is sent.
     */
    public synchronized void logEvent(String name, Bundle params) {
        Log.d(TAG, "Event " + name + " (user " + userId + "): " + params);
    }
}
