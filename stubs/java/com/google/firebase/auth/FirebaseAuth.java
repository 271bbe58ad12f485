// Stand-in for Firebase Auth and the Google sign-in behind it (not served here): a plain sign-in. No one is
// signed in until signIn(email) is called (by MainActivity.signIn(), with the device's Google account); the user,
// with a uid that stays the same for that email, then stays for the process.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signIn(String email) {
        // Unlike in Firebase, the uid comes from the email alone: it is the email's name-based
        // UUID with the dashes removed.
        currentUser = new FirebaseUser(java.util.UUID.nameUUIDFromBytes(email.getBytes()).toString().replace("-", ""), email);
    }

    public void signOut() {
        currentUser = null;
    }
}
