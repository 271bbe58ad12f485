// Stand-in for Firebase Realtime Database (not served here): the error a transaction reports when
// its handler throws. The in-process database has no permission or network errors.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        // A plain Exception, not the SDK's DatabaseException.
        return new Exception(message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
