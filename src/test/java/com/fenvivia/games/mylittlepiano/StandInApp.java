package com.fenvivia.games.mylittlepiano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.models.UserData;
import com.fenvivia.games.mylittlepiano.services.AppInitializer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * What the start and the tests run the app on: the stand-in database seeded from stubs/data/ and
 * the stand-in backend on the port the app's gateway names, plus waiting for background work.
 */
public final class StandInApp {
    public static final String DEVICE_ID = "device-1";
    private static BackendServer backend;

    private StandInApp() {
    }

    /**
     * Seeds the database and (once per JVM) starts the backend, which searches the database's songs.
     * The device has what a device always has: an Android id, and Google Play's billing service bound
     * (the stand-in, which owns nothing). The app's singletons outlive a test, so what a test left
     * signed in or bought is dropped.
     */
    public static BackendServer start() throws IOException {
        StandInData.seedAll();
        UserSession.getInstance().signOut();
        PurchaseCache.getInstance().clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        StoreSupport.bindBilling();
        if (backend == null) {
            backend = new BackendServer(StandInData.BACKEND_PORT, StandInData.SONGS_DB + "4/songs");
            backend.start();
        }
        return backend;
    }

    /**
     * Signs the user in as a sign-in result does (AppInitializer.signIn), once the home screen has
     * initialized the app: created under users/<id> on first sign-in.
     */
    public static UserData signIn(String id) throws InterruptedException {
        AppInitializer.getInstance().signIn(new GoogleSignInAccount(id, "token-" + id, id + "@example.com", "User " + id),
                null, result -> { });
        settle();
        return UserSession.getInstance().getUser();
    }

    /** Lets background threads and the main looper run until the app has settled. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
