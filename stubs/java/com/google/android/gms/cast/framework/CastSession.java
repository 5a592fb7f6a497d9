// Stand-in for the Google Cast framework's CastSession: a Cast device cannot be had here to receive
// messages. Keeps each message sent, with its namespace.
package com.google.android.gms.cast.framework;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CastSession extends Session {
    private final List<Map.Entry<String, String>> sentMessages = new ArrayList<>();

    CastSession(String sessionId) {
        super(sessionId);
    }

    public synchronized void sendMessage(String namespace, String message) {
        // Only records; the framework sends it and returns a PendingResult.
        sentMessages.add(new AbstractMap.SimpleImmutableEntry<>(namespace, message));
    }

    /** Each message sent, as namespace to message. */
    public synchronized List<Map.Entry<String, String>> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }
}
