// Stand-in for Firebase Realtime Database (not served here): hears the whole value of a location
// or query, once when added and again after every change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
