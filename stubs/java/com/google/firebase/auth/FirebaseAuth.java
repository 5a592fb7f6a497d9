// Stand-in for the Firebase Auth SDK: no Firebase project or Google server can be had here; sign-in
// is a sign-in service. Signs in a local anonymous user with a random uid.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Signs in a new anonymous user, or keeps the one already signed in. */
    public synchronized FirebaseUser signInAnonymously() {
        // Returns the user at once; the SDK returns a Task.
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        return currentUser;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }
}
