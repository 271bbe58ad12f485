// Stand-in for Firebase Auth (not served here): the signed-in user, with the uid and email it was
// signed in with.
package com.google.firebase.auth;

/**
 * Concrete here, unlike Firebase's abstract FirebaseUser.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
