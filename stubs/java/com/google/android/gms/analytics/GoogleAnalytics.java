// Stand-in for Google Analytics v4 (play-services-analytics): the served 17.0.0 lacks its -impl,
// and no analytics server can be had here. Makes Trackers configured from an XML resource.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /** A tracker configured by the string, bool and integer elements of the XML resource. */
    public Tracker newTracker(int configResId) {
        // This stub only keeps each value as trimmed text under its name attribute, and nothing
        // turns it into tracker behaviour; the real SDK applies settings such as ga_trackingId to
        // the Tracker it returns.
        Map<String, String> config = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            String name = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    boolean valueTag =
                            tag.equals("string") || tag.equals("bool") || tag.equals("integer");
                    name = valueTag ? parser.getAttributeValue(null, "name") : null;
                } else if (event == XmlPullParser.TEXT && name != null) {
                    config.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable tracker config " + configResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(config);
    }
}
