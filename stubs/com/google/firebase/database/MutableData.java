/*
 * Stand-in for Firebase Realtime Database's MutableData: a transaction's working copy of a node.
 */
package com.google.firebase.database;

import java.util.List;

public class MutableData {
    /** The transaction's whole value, shared by the MutableData of its children. */
    final Object[] box;
    private final List<String> path;

    MutableData(Object[] box, List<String> path) {
        this.box = box;
        this.path = path;
    }

    public MutableData child(String path) {
        return new MutableData(box, FirebaseDatabase.path(this.path, path));
    }

    public <T> T getValue(Class<T> type) {
        return DataSnapshot.convert(FirebaseDatabase.at(box[0], path), type);
    }

    public void setValue(Object value) {
        box[0] = FirebaseDatabase.with(box[0], path, 0, FirebaseDatabase.normalize(value));
    }
}
