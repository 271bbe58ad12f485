// Stand-in for Firebase core (not served here): initializing needs nothing, since every Firebase
// stand-in works in-process.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private FirebaseApp() {
    }

    /**
     * Returns nothing here, unlike Firebase, whose initializeApp returns the FirebaseApp.
     */
    public static void initializeApp(Context context) {
    }
}
