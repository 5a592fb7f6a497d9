/*
 * Handles a refreshed Firebase Cloud Messaging token. It subscribes to the global topic, saves the
 * token in the default preferences under firebase_token and, if a user is signed in, writes it to
 * the Realtime Database. The database entry sits under fcm_registration_tokens, keyed by the
 * user's uid, so each user holds one token and a refresh overwrites it.
 */
package com.obdalio.natgeo.background;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingRegistrationService extends FirebaseMessagingService {

  private static final String TAG = "MessagingRegService";
  private static final String FCM_REG_TOKENS = "fcm_registration_tokens";

  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "Refreshed token starting");
    Log.d(TAG, "Subscribing token");
    FirebaseMessaging.getInstance().subscribeToTopic("global");

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    Log.d(TAG, "Saving token");
    sharedPrefs.edit().putString("firebase_token", token).apply();

    // Store the token for the signed-in user on the server side.
    sendRegistrationToServer(token);

    Log.d(TAG, "Token refresh finished");
  }

  private void sendRegistrationToServer(String token) {

    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser firebaseUser = mAuth.getCurrentUser();

    // With nobody signed in, the token is kept only in local preferences.
    if (firebaseUser != null) {
      FirebaseDatabase
          .getInstance()
          .getReference()
          .child(FCM_REG_TOKENS)
          .child(firebaseUser.getUid())
          .setValue(token);
      Log.d(TAG, "sendRegistrationTokenToServer: new token sent");
    }
  }
}
