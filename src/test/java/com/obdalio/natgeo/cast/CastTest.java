/*
 * Checks what the cast session is sent from the YS photo screen. PlayServicesPresent makes the
 * Cast framework see Play services as present, and sent turns each sent message into a "lang type
 * count" string. The test moves the pager, starts sessions, and pauses and resumes the activity to
 * see when the selected photo is sent.
 */
package com.obdalio.natgeo.cast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.YSActivity;
import com.obdalio.natgeo.component.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * instrumentedPackages lets the shadow replace GoogleApiAvailability inside the Play services
 * library.
 */
@Config(shadows = CastTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class CastTest extends AppTestBase {

    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so availability checks pass.
            return 0;
        }
    }

    /** The messages sent, as "lang type count"; all must be on the app's namespace. */
    private static List<String> sent(CastSession session) throws Exception {
        // Rereads the session's whole message log on each call, so results accumulate over the
        // session.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> m : session.getSentMessages()) {
            JSONObject json = new JSONObject(m.getValue());
            assertEquals(CastOptionsProvider.NAMESPACE, m.getKey());
            out.add(json.getString("lang") + " " + json.getString("type") + " " + json.getString("count"));
        }
        return out;
    }

    @Test
    public void sessionGetsTheSelectedPhotoOnStartPageChangeAndResumeUntilPaused() throws Exception {
        for (int count = 1; count <= 3; count++) {
            // Seeds three YS photos with descriptions.
            photo(YS, count, "t", "p").desc = "d";
        }
        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();
        Locale locale = Locale.getDefault();
        // A French default locale makes the messages carry "fr"; the finally block restores the
        // original.
        Locale.setDefault(Locale.FRENCH);
        try {
            ActivityController<YSActivity> controller = Robolectric.buildActivity(YSActivity.class).setup();
            ViewPager pager = controller.get().findViewById(R.id.pager);
            waitFor("the photos", () -> pager.getAdapter().getCount() == 3);
            // Index 1 shows photo 2 and index 0 shows photo 3, so starting the session sends count
            // 2 and moving to the first page adds count 3.
            pager.setCurrentItem(1);
            CastSession session = sessions.startSession();
            assertEquals(asList("fr " + YS + " 2"), sent(session));
            pager.setCurrentItem(0);
            assertEquals(asList("fr " + YS + " 2", "fr " + YS + " 3"), sent(session));

            // While paused, a new session receives nothing; after resume, a new session gets the
            // current photo, 3.
            controller.pause();
            assertEquals(asList(), sent(sessions.startSession()));
            controller.resume();
            CastSession resumed = sessions.startSession();
            assertEquals(asList("fr " + YS + " 3"), sent(resumed));

            // A listener whose selected photo is null sends nothing on start, so the resumed
            // session still holds one message.
            new CastSessionManagerListener() {
                public Context getContext() { return context; }
                public Photo getSelectedPhoto() { return null; }
            }.onSessionStarted(resumed, null);
            assertEquals(1, sent(resumed).size());
        } finally {
            // Restores the locale and ends the last session even if an assertion fails.
            Locale.setDefault(locale);
            sessions.endSession();
        }
    }
}
