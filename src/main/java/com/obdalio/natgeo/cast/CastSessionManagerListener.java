/*
 * Sends the photo currently selected to a connected Cast receiver as a small JSON message on
 * CastOptionsProvider.NAMESPACE. This happens whenever a session starts or resumes, and also
 * whenever a subclass calls updateImage. Subclasses supply the Context and the selected Photo
 * through the two abstract methods. The other session callbacks only log.
 */
package com.obdalio.natgeo.cast;

import android.content.Context;
import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the raw SessionManagerListener, so the callbacks receive the general Session type
 * rather than CastSession.
 */
public abstract class CastSessionManagerListener implements SessionManagerListener {
    private static final String TAG = "SessionManager";

    public abstract Context getContext();
    public abstract Photo getSelectedPhoto();

    /**
     * Returns null if there is no shared CastContext or if the session manager reports no current
     * cast session.
     */
    private CastSession getSession(){
        CastContext castContext = CastContext.getSharedInstance(getContext());

        if (castContext == null){
            return null;
        }

        return castContext.getSessionManager().getCurrentCastSession();
    }

    /**
     * Does nothing when the photo is null or no session is active. Otherwise it sends lang, type
     * and count, all as strings: a count of 42 goes out as "42", not as a number.
     */
    public void updateImage(Photo photo){
        Log.d(TAG, String.format("Updating cast session with %s.", photo));

        if (photo == null){
            Log.d(TAG, "No photo selected.");
            return;
        }

        CastSession session = this.getSession();

        if (session == null){
            Log.d(TAG, "No current session exists.");
            return;
        }

        String lang = Utils.getLanguage(getContext()).getCode();

        Map<String, String> props = new HashMap<>();
        props.put("lang", lang);
        props.put("type", photo.getType().getCode());
        props.put("count", String.valueOf(photo.getCount()));

        JSONObject jsonObj = new JSONObject(props);

        Log.d(TAG, "Sending cast receiver the details of the new photo to load.");
        session.sendMessage(CastOptionsProvider.NAMESPACE, jsonObj.toString());
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        Log.d(TAG, "onSessionStarted");

        // On a new session the current photo is sent at once, so the receiver shows the same photo
        // as the phone.
        updateImage(getSelectedPhoto());
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        Log.d(TAG, "onSessionResumed");

        // A resumed session is treated like a new one: the selected photo is sent again.
        updateImage(getSelectedPhoto());
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        Log.d(TAG, "onSessionEnded");
    }

    @Override
    public void onSessionStarting(Session session) {
        Log.d(TAG, "onSessionStarting");
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        Log.d(TAG, "onSessionStartFailed");
    }

    @Override
    public void onSessionEnding(Session session) {
        Log.d(TAG, "onSessionEnding");
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        Log.d(TAG, "onSessionResumeFailed");
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        Log.d(TAG, "onSessionSuspended");
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        Log.d(TAG, "onSessionResuming");
    }
}
