// Stand-in for the Firebase Realtime Database SDK: no Firebase project or database server can be
// had here. Keeps values in memory under their slash-separated paths.
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /**
     * Whole-path keys: clearing a parent leaves its children, unlike Firebase.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The reference at the root of the database. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void put(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    Object get(String path) {
        return values.get(path);
    }
}
