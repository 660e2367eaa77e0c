// Stand-in for Google sign-in: the sign-in screen is whoever answers the sign-in intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * getSignInIntent gives an intent with action ACTION_SIGN_IN. Its result intent names the account in
 * string extras: EXTRA_ID ("account_id"), EXTRA_ID_TOKEN ("account_id_token"), EXTRA_EMAIL
 * ("account_email"), EXTRA_DISPLAY_NAME ("account_display_name"). A result intent without EXTRA_ID is
 * an unsuccessful sign-in; no intent at all gives no result.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "account_id";
    public static final String EXTRA_ID_TOKEN = "account_id_token";
    public static final String EXTRA_EMAIL = "account_email";
    public static final String EXTRA_DISPLAY_NAME = "account_display_name";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }

    // The stand-in keeps no signed-in Google account, so signing out always succeeds.
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status());
    }
}
