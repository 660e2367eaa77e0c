/*
 * Coordinates Google sign-in with Firebase authentication for a BaseActivity, and keeps the
 * sign-in menu and button in step with the result. init must run first, and setMenu before any UI
 * update, because the activity and menu are read later. signIn shows a loading panel and tries
 * restoreSession, which reuses the user id and last-login time kept in the activity's preferences.
 * Only when that gives no user does it launch the Google sign-in intent, whose result
 * handleSignInResult turns into an app sign-in through AppInitializer and then a Firebase
 * credential sign-in. signOut undoes both and clears the session and caches.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.UserData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AuthManager implements GoogleApiClient.OnConnectionFailedListener {
    private BaseActivity activity;
    private GoogleApiClient googleApiClient;
    private DoneCallback<UserData> userCallback;
    /**
     * Set only inside updateSignInUi on the UI thread; handleSignInResult reads it so userCallback
     * is not called for a user already shown as signed in.
     */
    private boolean signedIn = false;
    private Menu menu;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Found and shown by signIn and hidden by updateSignInUi; null until signIn has run, which the
     * null check in updateSignInUi allows for.
     */
    private RelativeLayout loadingPanel;

    private static AuthManager instance = new AuthManager();

    private AuthManager() {
    }

    public static AuthManager getInstance() {
        return instance;
    }

    /**
     * Callers run on the background executor, so the view changes are posted to the UI thread.
     * Signing in swaps the menu title to sign-out, shows group 0, hides the button and saves the
     * user id with the current timestamp. Signing out does the reverse and blanks both stored
     * values, so a later restoreSession finds nothing to restore.
     */
    private void updateSignInUi(final boolean signedIn) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem signInMenuBtn = menu.findItem(R.id.sign_in);
                View signInBtn = activity.findViewById(R.id.sign_in_btn);

                if (signedIn) {
                    AuthManager.this.signedIn = true;

                    signInMenuBtn.setTitle(activity.getString(R.string.signOut));
                    menu.setGroupVisible(0, true);
                    signInBtn.setVisibility(View.GONE);

                    // The stored flag defaults to true and, once cleared here, stays false in this
                    // activity's preferences.
                    if (isFirstTimeSignIn()) {
                        markFirstTimeSignInDone();
                    }

                    // wasRecentlyLoggedIn parses this timestamp with the pattern yyyy-MM-dd
                    // HH:mm:ss; a value in any other form makes restoration fail.
                    saveLoginState(UserSession.getInstance().getUserId(), AppUtils.getInstance().getTimestamp());
                } else {
                    AuthManager.this.signedIn = false;

                    signInBtn.setVisibility(View.VISIBLE);
                    signInMenuBtn.setTitle(activity.getString(R.string.signIn));
                    menu.setGroupVisible(0, false);

                    saveLoginState("", "");
                }

                if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE) {
                    loadingPanel.setVisibility(View.GONE);
                }
            }
        });
    }

    private void markFirstTimeSignInDone() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("firstTimeSignIn", false);
        // commit writes synchronously, so the flag is stored before the UI update goes on.
        editor.commit();
    }

    /**
     * Expects the Intent returned by the Google sign-in activity. Parsing and the app sign-in run
     * on the background executor; a null or failed result returns without touching the UI.
     */
    public void handleSignInResult(final Intent data) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                    if (result == null) {
                        return;
                    }

                    if (result.isSuccess()) {
                        final GoogleSignInAccount account = result.getSignInAccount();

                        // Passes the Google account with an empty user id, the reverse of
                        // restoreSession, which passes no account and the stored id.
                        AppInitializer.getInstance().signIn(account, "", new DoneCallback<UserData>() {
                            @Override
                            public void done(UserData userData) {
                                if (userData != null) {
                                    if (!signedIn) {
                                        userCallback.done(userData);
                                    }

                                    updateSignInUi(true);
                                }
                                // Runs whether or not the app sign-in returned a user, so the
                                // Firebase credential sign-in is attempted after every successful
                                // Google result.
                                firebaseAuthWithGoogle(account);
                            }
                        });
                    }
                }
         });
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Trades the Google ID token, requested in init through requestIdToken, for a Firebase
     * credential. The listener is tied to the activity, so it is dropped if the activity stops
     * first. Success is only logged; failure ends the app session, resets the UI to signed out and
     * shows a toast.
     */
    public void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.i("GoogleActivity", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        Log.d("GoogleActivity", "signInWithCredential:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            Log.w("GoogleActivity", "signInWithCredential", task.getException());
                            UserSession.getInstance().signOut();
                            updateSignInUi(false);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Authentication failed.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Reported by the auto-managed GoogleApiClient when Google Play services cannot connect;
        // it only logs and shows a toast.
        Log.d("GoogleActivity", "onConnectionFailed:" + connectionResult);
        Toast.makeText(activity, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Must run before any other method: it stores the activity and callback and builds the Google
     * client. enableAutoManage ties the client's connection to the activity's lifecycle and routes
     * failures to onConnectionFailed. The auth-state listener only logs and stays registered until
     * removeAuthListener.
     */
    public void init(BaseActivity activity, DoneCallback<UserData> callback) {
        this.activity = activity;
        userCallback = callback;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(this.activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this.activity)
                .enableAutoManage(this.activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser fbUser = firebaseAuth.getCurrentUser();
                if (fbUser != null) {
                    Log.d("GoogleActivity", "onAuthStateChanged:signed_in:" + fbUser.getUid());
                } else {
                    Log.d("GoogleActivity", "onAuthStateChanged:signed_out");
                }
            }
        };

        firebaseAuth.addAuthStateListener(authListener);
    }

    /**
     * Restores a session only when a user id is stored and the last login was under three days
     * ago; otherwise, and when AppInitializer finds no user, the callback gets null. The check
     * runs on the background executor.
     */
    public void restoreSession(final DoneCallback<UserData> callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String userId = activity.getPreferences(Context.MODE_PRIVATE).getString("currentUserId", "");

                if (!"".equalsIgnoreCase(userId) && wasRecentlyLoggedIn()) {
                    AppInitializer.getInstance().signIn(null, userId, new DoneCallback<UserData>() {
                        @Override
                        public void done(UserData userData) {
                            if (userData != null) {
                                updateSignInUi(true);
                                callback.done(userData);
                            } else {
                                callback.done(null);
                            }
                        }
                    });
                } else {
                    callback.done(null);
                }
            }
        });
    }

    /**
     * Both values are blanked on sign-out; restoreSession and wasRecentlyLoggedIn read them back
     * under the keys currentUserId and lastLogin.
     */
    public void saveLoginState(String userId, String timestamp) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("currentUserId", userId);
        editor.putString("lastLogin", timestamp);
        editor.commit();
    }

    /**
     * authListener is null only before init, so this does nothing then.
     */
    public void removeAuthListener() {
        if (authListener != null) {
            firebaseAuth.removeAuthStateListener(authListener);
        }
    }

    /**
     * Needs init and a view with id signInLoadingPanel in the activity. A restored user goes
     * straight to userCallback, restoreSession having already updated the UI; otherwise the Google
     * sign-in screen is launched on the UI thread.
     */
    public void signIn() {
        loadingPanel = activity.findViewById(R.id.signInLoadingPanel);
        loadingPanel.setVisibility(View.VISIBLE);

        restoreSession(new DoneCallback<UserData>() {
            @Override
            public void done(UserData userData) {

            if (userData != null) {
                userCallback.done(userData);
            } else {
                // Show Google sign-in dialog
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);

                        // Request code 9001 identifies this result in the activity's
                        // onActivityResult, where the returned Intent is what handleSignInResult
                        // expects.
                        activity.startActivityForResult(signInIntent, 9001);
                    }
                });
            }
            }
        });

    }

    /**
     * Days are truncated by TimeUnit.DAYS.convert: a login 2 days 23 hours ago gives 2 and counts
     * as recent, one exactly 3 days ago gives 3 and does not. An empty value or one that fails to
     * parse returns false.
     */
    public boolean wasRecentlyLoggedIn() {
        String lastLogin = activity.getPreferences(Context.MODE_PRIVATE).getString("lastLogin", "");

        if (!"".equalsIgnoreCase(lastLogin)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date lastLoginDate = formatter.parse(lastLogin);
                Date currentDate = new Date();

                long daysAgo = TimeUnit.DAYS.convert(currentDate.getTime() - lastLoginDate.getTime(), TimeUnit.MILLISECONDS);

                if(daysAgo < 3) {
                    return true;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * The Firebase sign-out happens at once; the UI reset, which also blanks the stored login, and
     * the clearing of session, purchase cache and product cache wait for the Google sign-out
     * result.
     */
    public void signOut() {
        firebaseAuth.signOut();

        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                updateSignInUi(false);
                UserSession.getInstance().signOut();
                PurchaseCache.getInstance().clear();
                ProductDao.getInstance().clearCache();
            }
        });
    }

    /**
     * Reflects the last UI update, not the Firebase auth state.
     */
    public boolean isSignedIn() {
        return this.signedIn;
    }

    /**
     * True until markFirstTimeSignInDone has run for this activity's preferences.
     */
    public boolean isFirstTimeSignIn() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        return preferences.getBoolean("firstTimeSignIn", true);
    }
}
