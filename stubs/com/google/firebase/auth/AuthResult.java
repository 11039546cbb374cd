/*
 * Stand-in for Firebase Auth's AuthResult, the result of a sign-in task; the app reads nothing of it.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
