// Stand-in for the Google Cast framework's SessionManager: a Cast device cannot be had here. A
// session starts and ends only on a test's own call; listeners hear each step.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile CastSession currentSession;

    SessionManager() {
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Ends any current session, then starts a new one and makes it current. */
    public CastSession startSession() {
        endSession();
        CastSession session = new CastSession(UUID.randomUUID().toString());
        currentSession = session;
        // Callbacks run at once; unlike the framework, no session here fails, suspends or resumes.
        for (SessionManagerListener listener : listeners) {
            listener.onSessionStarting(session);
        }
        for (SessionManagerListener listener : listeners) {
            listener.onSessionStarted(session, session.getSessionId());
        }
        return session;
    }

    public void endSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener listener : listeners) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        for (SessionManagerListener listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
