/*
 * Stand-in for Firebase Realtime Database's Query: a path of the in-process tree with an order.
 */
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    /** null orders children by key, "$value" by value, anything else by that child's value. */
    final String orderBy;

    Query(FirebaseDatabase database, List<String> path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByValue() {
        return new Query(database, path, "$value");
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child);
    }

    public void keepSynced(boolean keepSynced) {
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), database.get(path), orderBy);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    /** The listener first hears onChildAdded for each existing child, then every change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(listener);
    }
}
