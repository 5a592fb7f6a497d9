// Stand-in for Google Analytics v4's Tracker: the served 17.0.0 lacks its -impl, and no analytics
// server can be had here. Keeps each hit it is sent, with the current screen name.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String SCREEN_NAME = "&cd";

    private final Map<String, String> config;
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;

    Tracker(Map<String, String> config) {
        this.config = Collections.unmodifiableMap(new HashMap<>(config));
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put(SCREEN_NAME, screenName);
        }
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    /**
     * The library's Tracker has no such list; it sends hits on and keeps none.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }

    /** The values read from the tracker's XML configuration, such as ga_trackingId. */
    public Map<String, String> getConfig() {
        return config;
    }
}
