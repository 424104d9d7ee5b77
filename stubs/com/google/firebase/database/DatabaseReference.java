package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database location (see FirebaseDatabase).
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        // The handler runs once, at once, on the caller's thread, while the real SDK may run it
        // several times on another thread.
        database.transact(path, handler);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    @Override
    public String toString() {
        return path;
    }
}
