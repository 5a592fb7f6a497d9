// Stand-in for the Firebase Cloud Messaging SDK's message: no Firebase project or Google server can
// be had here. Reads the data and recipient out of the delivered bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_TO = "google.to";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** The bundle's string values, without the recipient key. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Drops only google.to; the SDK also drops its other reserved keys.
            if (value instanceof String && !KEY_TO.equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getTo() {
        return bundle.getString(KEY_TO);
    }
}
