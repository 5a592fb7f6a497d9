// Stand-in for the Google Cast framework's Session: a Cast device cannot be had here. A session
// with its id.
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;

    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
