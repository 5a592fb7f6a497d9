// Stand-in for the Firebase Auth SDK's user: no Firebase project or Google server can be had here.
// A local anonymous user made by FirebaseAuth.signInAnonymously().
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
