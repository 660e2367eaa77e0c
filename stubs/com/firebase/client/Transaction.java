// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): the
// transaction handler and its result.
package com.firebase.client;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData data) {
        return new Result(data);
    }
}
