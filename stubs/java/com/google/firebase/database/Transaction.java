// Stand-in for Firebase Realtime Database (not served here): the transaction handler and its
// result, run by DatabaseReference.runTransaction against the in-process tree.
package com.google.firebase.database;

/**
 * Offers no abort() result, unlike the SDK.
 */
public class Transaction {

    public static Result success(MutableData data) {
        return new Result(data);
    }

    public static class Result {
        final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
