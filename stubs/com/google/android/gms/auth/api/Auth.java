/*
 * Stand-in for Google sign-in's Auth entry point (play-services-auth needs Google's services on
 * the device).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final Api<Void> CREDENTIALS_API = new Api<>();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
