// Stand-in for Firebase Realtime Database (not served here): the entry point to one in-process
// tree shared by the whole process. Callbacks arrive on the main thread, as with the SDK.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        // Works without an initialized FirebaseApp, which the SDK's getInstance requires.
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /** Empties the tree and drops every listener, so that each test starts from nothing. */
    public static void reset() {
        Repo.reset();
    }
}
