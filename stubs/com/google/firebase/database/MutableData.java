package com.google.firebase.database;

/**
 * Stand-in for the value a Firebase Realtime Database transaction reads and may change.
 */
public class MutableData {

    private final String key;
    Object value;

    MutableData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return new DataSnapshot(key, value).getValue(type);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
