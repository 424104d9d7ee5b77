package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database error. The in-memory database never cancels a
 * listener, so none is ever raised.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        // This gives a plain RuntimeException, where the real SDK gives a DatabaseException.
        return new RuntimeException(message);
    }
}
