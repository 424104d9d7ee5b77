package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database transaction (see FirebaseDatabase): the handler reads
 * the current value and either writes a new one or leaves it, with no other write in between.
 */
public class Transaction {

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final boolean success;

        Result(boolean success) {
            this.success = success;
        }
    }

    /**
     * The data passed in is ignored, and what the handler set on the MutableData it was given is
     * what gets written.
     */
    public static Result success(MutableData data) {
        return new Result(true);
    }

    public static Result abort() {
        return new Result(false);
    }
}
