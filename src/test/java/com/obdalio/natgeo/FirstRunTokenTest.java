/*
 * Checks that opening a photo screen stores the instance ID token under firebase_token when it is
 * absent, and leaves an existing value alone.
 */
package com.obdalio.natgeo;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstRunTokenTest extends AppTestBase {

    @Test
    public void photoScreenStoresTheInstanceIdTokenOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

        Robolectric.buildActivity(YSActivity.class).setup();
        waitFor("token", () -> prefs.contains("firebase_token"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("firebase_token", null));

        // A stored value, even a stale one, must survive the next photo screen's start-up.
        prefs.edit().putString("firebase_token", "old").apply();
        Robolectric.buildActivity(ApodActivity.class).setup();
        // No write is expected, so there is no event to wait for; the test waits until the
        // AsyncTask pool is idle and then checks the value stayed.
        waitFor("start-up tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        assertEquals("old", prefs.getString("firebase_token", null));
    }
}
