// Stand-in for the Firebase Realtime Database SDK's reference: no Firebase project or database
// server can be had here. Points at one path of the in-memory FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** Stores the value under this path; null removes it. */
    public void setValue(Object value) {
        // Flat keys: unlike Firebase, a parent path holds no children.
        database.put(path, value);
    }

    /** The value stored under this path, or null. */
    public Object getValue() {
        return database.get(path);
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
