// Stand-in for the Firebase Realtime Database (not served here): a small working in-memory
// database, one tree per process. Leaves are kept by their slash path; a node is read back as a
// Map of its children.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private final Map<String, Object> leaves = new HashMap<>();
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    private static boolean related(String a, String b) {
        return (a + "/").startsWith(b + "/") || (b + "/").startsWith(a + "/");
    }

    synchronized Object get(String path) {
        if (leaves.containsKey(path)) {
            return leaves.get(path);
        }
        Map<String, Object> node = null;
        for (String key : new ArrayList<>(leaves.keySet())) {
            if (key.startsWith(path + "/")) {
                String name = key.substring(path.length() + 1).split("/")[0];
                node = (node == null) ? new HashMap<String, Object>() : node;
                node.put(name, get(path + "/" + name));
            }
        }
        return node;
    }

    void set(String path, Object value) {
        Map<ValueEventListener, Object> changed = new LinkedHashMap<>();
        synchronized (this) {
            Map<ValueEventListener, Object> before = new HashMap<>();
            for (Map.Entry<ValueEventListener, String> e : listeners.entrySet()) {
                before.put(e.getKey(), get(e.getValue()));
            }
            leaves.keySet().removeIf(key -> related(key, path));
            put(path, value);
            for (Map.Entry<ValueEventListener, String> e : listeners.entrySet()) {
                Object after = get(e.getValue());
                if (!Objects.equals(before.get(e.getKey()), after)) {
                    changed.put(e.getKey(), after);
                }
            }
        }
        for (Map.Entry<ValueEventListener, Object> e : changed.entrySet()) {
            // Listeners fire synchronously on the caller's thread before set returns, unlike
            // Firebase, which delivers events asynchronously on the main thread.
            e.getKey().onDataChange(new DataSnapshot(e.getValue()));
        }
    }

    /** Values, maps, and plain objects by their public fields, as Firebase stores them. */
    private void put(String path, Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                put(path + "/" + e.getKey(), e.getValue());
            }
        } else if ((value instanceof String) || (value instanceof Boolean) || (value instanceof Number)) {
            // Numbers keep their Java type here, so an Integer reads back as an Integer, while
            // Firebase reads whole numbers back as Long.
            leaves.put(path, value);
        } else if (value != null) {
            // Only public fields are mapped here, while Firebase also reads public getters.
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        put(path + "/" + field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.put(listener, path);
    }
}
