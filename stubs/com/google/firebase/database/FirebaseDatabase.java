/*
 * Stand-in for Firebase Realtime Database (not served by any registry here): a small working
 * replacement holding one in-process tree per application. Written from the app's calls.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Application application;
    /** Nested TreeMaps with Long, String and Boolean leaves. Never changed in place. */
    private Object root;
    private final List<ChildWatch> childWatches = new ArrayList<>();

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    /** One tree per running application, so that a new process starts with an empty one. */
    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current)
            instance = new FirebaseDatabase(current);
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object get(List<String> path) {
        return at(root, path);
    }

    /** Applies all writes (path to value, null deletes), then tells the child listeners. */
    synchronized void write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> w : writes.entrySet())
            root = with(root, w.getKey(), 0, normalize(w.getValue()));
        for (ChildWatch watch : childWatches)
            watch.update();
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        ChildWatch watch = new ChildWatch(query, listener);
        childWatches.add(watch);
        watch.update();
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        for (int i = childWatches.size() - 1; i >= 0; i--)
            if (childWatches.get(i).listener == listener)
                childWatches.remove(i);
    }

    synchronized boolean isWatching(ChildWatch watch) {
        return childWatches.contains(watch);
    }

    /** Callbacks reach the app on the main thread, as Firebase's do. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static List<String> path(List<String> base, String relative) {
        List<String> path = new ArrayList<>(base);
        for (String part : relative.split("/"))
            if (!part.isEmpty())
                path.add(part);
        return path;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path)
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** A copy of node with value at path; maps left empty are dropped. */
    static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size())
            return value;
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map)
            map.putAll(asMap(node));
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null)
            map.remove(path.get(i));
        else
            map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Whole numbers are kept as Long; maps are copied and their nulls dropped. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long)
            return ((Number) value).longValue();
        if (value instanceof Map) {
            Object map = null;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map = with(map, Arrays.asList(e.getKey().toString()), 0, normalize(e.getValue()));
            return map;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    /** A child listener and the children it has been told of. */
    class ChildWatch {
        final Query query;
        final ChildEventListener listener;
        private Map<String, Object> known = new TreeMap<>();

        ChildWatch(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            Map<String, Object> now = new TreeMap<>();
            for (final DataSnapshot child : query.snapshot().getChildren()) {
                now.put(child.getKey(), child.value);
                final Object before = known.get(child.getKey());
                if (before == null)
                    deliver(() -> listener.onChildAdded(child, null));
                else if (!before.equals(child.value))
                    deliver(() -> listener.onChildChanged(child, null));
            }
            for (Map.Entry<String, Object> gone : known.entrySet())
                if (!now.containsKey(gone.getKey())) {
                    final DataSnapshot removed = new DataSnapshot(gone.getKey(), gone.getValue(), null);
                    deliver(() -> listener.onChildRemoved(removed));
                }
            known = now;
        }

        private void deliver(final Runnable event) {
            post(() -> {
                if (isWatching(this))
                    event.run();
            });
        }
    }
}
