/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: reads and writes the in-process tree.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /** Takes a "/"-separated path, a leading "/" too. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.path(this.path, path));
    }

    /** null deletes the node. */
    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Keys are paths relative to this node; a null value deletes. All are written at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            writes.put(FirebaseDatabase.path(path, e.getKey()), e.getValue());
        database.write(writes);
        return Tasks.forResult(null);
    }

    public void runTransaction(final Transaction.Handler handler) {
        final Transaction.Result result;
        synchronized (database) {
            MutableData data = new MutableData(new Object[]{database.get(path)}, Collections.<String>emptyList());
            result = handler.doTransaction(data);
            if (result.success)
                database.write(Collections.singletonMap(path, data.box[0]));
        }
        final DataSnapshot snapshot = snapshot();
        FirebaseDatabase.post(() -> handler.onComplete(null, result.success, snapshot));
    }
}
