// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): told the
// value at a location, on the main thread.
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
