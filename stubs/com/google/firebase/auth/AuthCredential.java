/*
 * Stand-in for Firebase Auth's AuthCredential: the Google id token it was made from.
 */
package com.google.firebase.auth;

public class AuthCredential {
    /** The Google sign-in stand-in issues "google-id-token:" followed by the account's e-mail. */
    static final String TOKEN_PREFIX = "google-id-token:";

    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    String email() {
        return idToken != null && idToken.startsWith(TOKEN_PREFIX) ? idToken.substring(TOKEN_PREFIX.length()) : null;
    }
}
