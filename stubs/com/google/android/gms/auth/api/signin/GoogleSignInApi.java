/*
 * Stand-in for Google sign-in: Android's own account picker chooses the Google account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Google sign-in's code for a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    /** The account picker answers with the chosen account's e-mail in AccountManager.KEY_ACCOUNT_NAME. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
    }

    /** null when no answer came back, as when the picker was closed. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null)
            return null;
        String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null)
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        return new GoogleSignInResult(new GoogleSignInAccount(email, "google-id-token:" + email), Status.RESULT_SUCCESS);
    }
}
