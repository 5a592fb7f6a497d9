/*
 * Migration step 3 writes the locally stored messaging token to the realtime database under
 * fcm_registration_tokens/<uid> for the signed-in user. Nothing is written when no token is stored
 * or no user is signed in. Any exception is logged and swallowed.
 */
package com.obdalio.natgeo.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;

public class FirebaseRegistrationMigratorV3 implements Migrator {
    private static final String TAG = "YourShotMigratorV2";
    private final WeakReference<Context> context;

    FirebaseRegistrationMigratorV3(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    public void doMigration() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());
            // The "NOT SET" default marks that no token was ever saved, and the comparison below
            // relies on it.
            String token = prefs.getString("firebase_token", "NOT SET");
            if(!token.equals("NOT SET")){
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if(user != null) {
                    // setValue completes asynchronously, so the log below records that the write
                    // was requested, not that it succeeded.
                    FirebaseDatabase.getInstance().getReference().child("fcm_registration_tokens")
                            .child(user.getUid())
                            .setValue(token);
                    Log.d(TAG, "sendRegistrationTokenToServer: TOKEN sent");
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "FirebaseRegistrationMigratorV3 failed to complete");
        }
    }

    @Override
    public int getVersion() {
        return 3;
    }


}
