/*
 * Stand-in for Firebase Auth's FirebaseUser.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * delete() only signs out and cannot fail, unlike Firebase's server-side account deletion.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    /** Deletes the account, which signs it out. */
    public Task<Void> delete() {
        auth.signOut(this);
        return Tasks.forResult(null);
    }
}
