/*
 * Stand-in for Firebase Auth, a sign-in service that is not served here: it signs in anonymous
 * users and the Google account a credential names, one signed-in user per running application.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Application application;
    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    private FirebaseAuth(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current)
            instance = new FirebaseAuth(current);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener hears the current state now, then every change, on the main thread. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInAnonymously() {
        setCurrentUser(new FirebaseUser(this, UUID.randomUUID().toString(), null));
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }

    /** The same Google account always gets the same uid. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.email();
        if (email == null)
            return Tasks.forException(new IllegalArgumentException("The credential names no Google account"));
        String uid = UUID.nameUUIDFromBytes(("google:" + email).getBytes()).toString();
        setCurrentUser(new FirebaseUser(this, uid, email));
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }

    void signOut(FirebaseUser user) {
        if (currentUser == user)
            setCurrentUser(null);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners)
            notify(listener);
    }

    private void notify(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener))
                listener.onAuthStateChanged(this);
        });
    }
}
