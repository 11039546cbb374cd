/*
 * Stand-in for Firebase App Indexing's FirebaseUserActions: a plain stand-in that reports nowhere.
 */
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public Task<Void> start(Action action) {
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        return Tasks.forResult(null);
    }
}
