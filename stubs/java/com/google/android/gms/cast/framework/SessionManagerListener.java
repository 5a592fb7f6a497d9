// Stand-in for the Google Cast framework's SessionManagerListener: a Cast device cannot be had
// here. The session callbacks, as the app's CastSessionManagerListener overrides them.
package com.google.android.gms.cast.framework;

/**
 * Untyped here; the framework's listener is generic on Session.
 */
public interface SessionManagerListener {
    void onSessionStarting(Session session);

    void onSessionStarted(Session session, String sessionId);

    void onSessionStartFailed(Session session, int error);

    void onSessionEnding(Session session);

    void onSessionEnded(Session session, int error);

    void onSessionResuming(Session session, String sessionId);

    void onSessionResumed(Session session, boolean wasSuspended);

    void onSessionResumeFailed(Session session, int error);

    void onSessionSuspended(Session session, int reason);
}
