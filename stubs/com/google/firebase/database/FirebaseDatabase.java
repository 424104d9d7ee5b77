package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (not served here): one in-memory tree for the
 * process. Objects are stored as maps of their getters' values and read back into the class asked
 * for. A listener gets the current value when it is added and again on every change of the value
 * at its path, on the main thread, until it is removed. A transaction's outcome is told on the main
 * thread too.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final Map<String, Object> root = new TreeMap<>();
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    void write(String path, Object value) {
        Map<ValueEventListener, Object> before = new HashMap<>();
        listeners.forEach((listener, at) -> before.put(listener, read(at)));
        // Keys are not checked and empty segments are kept, so "/a" and "a" differ here, while the
        // real SDK rejects keys holding . # $ [ ] and ignores extra slashes.
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        Object tree = toTree(value);
        if (tree == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], tree);
        }
        before.forEach((listener, old) -> {
            if (!Objects.equals(old, read(listeners.get(listener)))) {
                deliver(listener);
            }
        });
    }

    /** The whole tree is in this process, so nothing can write between the read and the write. */
    void transact(String path, Transaction.Handler handler) {
        String key = path.substring(path.lastIndexOf('/') + 1);
        MutableData data = new MutableData(key, read(path));
        boolean committed = handler.doTransaction(data).success;
        if (committed) {
            write(path, data.value);
        }
        DataSnapshot snapshot = new DataSnapshot(key, read(path));
        main.post(() -> handler.onComplete(null, committed, snapshot));
    }

    void addListener(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        deliver(listener);
    }

    void removeListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    private void deliver(ValueEventListener listener) {
        String path = listeners.get(listener);
        DataSnapshot snapshot = new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), read(path));
        main.post(() -> {
            if (path.equals(listeners.get(listener))) {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** A copy of the value at the path, or null where there is none. */
    private Object read(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return toTree(node);
    }

    /**
     * Plain values stay as they are; maps are copied and objects become maps of their getters. A
     * location with nothing under it does not exist.
     */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            // Numbers keep their own type here, while the real SDK reads whole numbers back as
            // Long and others as Double.
            return value;
        }
        Map<String, Object> tree = new TreeMap<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((key, child) -> put(tree, key.toString(), child));
            return tree.isEmpty() ? null : tree;
        }
        // Only public getters are read here, not public fields, which the real SDK stores as well.
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix > 0 && name.length() > prefix && getter.getParameterCount() == 0
                    && !Modifier.isStatic(getter.getModifiers()) && getter.getDeclaringClass() != Object.class) {
                try {
                    put(tree, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), getter.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return tree.isEmpty() ? null : tree;
    }

    private static void put(Map<String, Object> tree, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            tree.put(key, child);
        }
    }
}
