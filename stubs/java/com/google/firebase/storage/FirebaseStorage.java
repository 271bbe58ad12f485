// Stand-in for Firebase Storage (not served here): objects are kept as files under
// <java.io.tmpdir>/firebase-storage/<bucket>/<object path>, and their download URLs name them.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    /**
     * Fixed here; Firebase takes the default bucket from the app's configuration.
     */
    static final String BUCKET = "gametools.appspot.com";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }

    static File fileFor(String path) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + BUCKET), path);
    }
}
