// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): a failed
// operation. Reads and writes on the in-process trees do not fail, so nothing here makes one.
package com.firebase.client;

public class FirebaseError {
    private final String message;

    public FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
