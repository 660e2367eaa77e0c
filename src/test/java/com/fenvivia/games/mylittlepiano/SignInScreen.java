package com.fenvivia.games.mylittlepiano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvivia.games.mylittlepiano.services.AuthManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * The Google sign-in screen the home screen opens at its start, answered with an account as the
 * user picking it does: AuthManager then counts the app as signed in (StandInApp.signIn loads the
 * user only); and signing out again.
 */
public final class SignInScreen {

    private SignInScreen() {
    }

    /** Answers the home screen's pending sign-in with the account id. */
    public static void answer(Activity home, String id) throws InterruptedException {
        Intent signIn = null;
        for (int i = 0; i < 20 && signIn == null; i++) {
            StandInApp.settle();
            signIn = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, id)
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-" + id)
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "User " + id));
        StandInApp.settle();
    }

    /**
     * Signs out through AuthManager when signed in, as the menu does. AuthManager is a singleton that
     * outlives a test, and a sign-in result while it is signed in skips the user-data callback: tests
     * that sign in start and end with this.
     */
    public static void signOut() throws InterruptedException {
        if (AuthManager.getInstance().isSignedIn()) {
            AuthManager.getInstance().signOut();
            StandInApp.settle();
        }
    }
}
