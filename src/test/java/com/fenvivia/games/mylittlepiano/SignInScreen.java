package com.fenvivia.games.mylittlepiano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * The Google sign-in screen the home screen opens at its start, answered with an account as the
 * user picking it does: AuthManager then counts the app as signed in (StandInApp.signIn loads the
 * user only). Also reads back what the app stored.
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

    /** The stored value at path under the app's storage root (e.g. "songs/<id>"), null when none. */
    public static Object stored(String path) throws InterruptedException {
        final Object[] value = new Object[1];
        new Firebase(AppConfig.getStoragePath() + "/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        StandInApp.settle();
        return value[0];
    }
}
