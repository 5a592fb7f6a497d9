/*
 * Gives the Cast framework its options: the receiver application id, stopping the receiver when a
 * session ends, and resuming saved sessions.
 */
package com.obdalio.natgeo.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    private static final String RECEIVER_APP_ID = "YOUR_RECEIVER_APP_ID";
    /**
     * This is the channel for the JSON messages that CastSessionManagerListener sends. The
     * receiver must listen on exactly this string.
     */
    public static final String NAMESPACE = "urn:x-cast:com.example.cast.natgeo";

    @Override
    public CastOptions getCastOptions(Context context) {

        return new CastOptions.Builder()
                .setReceiverApplicationId(RECEIVER_APP_ID)
                .setStopReceiverApplicationWhenEndingSession(true)
                .setResumeSavedSession(true)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null means no session providers are added beyond the default Cast one.
        return null;
    }
}
