package com.fenvivia.games.mylittlepiano.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;
import com.fenvivia.games.mylittlepiano.services.AuthManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The ways a user takes to a song's menu and on (home screen, sign-in screen, category tile, song
 * row, the screens they start), and a read of the stand-in database.
 */
public final class SongMenu {
    private SongMenu() {
    }

    /**
     * The launcher screen, up and settled: it has opened the sign-in screen. AuthManager outlives a
     * test, so a sign-in an earlier test left is ended first, as the app signs out.
     */
    public static MainActivityAdmin home(Intent intent) throws InterruptedException {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class, intent).setup().get();
        StandInApp.settle();
        signOut();
        return home;
    }

    /** Signs out through AuthManager when signed in: for the end of a test that signed in. */
    public static void signOut() throws InterruptedException {
        if (AuthManager.getInstance().isSignedIn()) {
            AuthManager.getInstance().signOut();
            StandInApp.settle();
        }
    }

    public static MainActivityAdmin home() throws InterruptedException {
        return home(new Intent(Intent.ACTION_MAIN));
    }

    /** Answers the sign-in screen the home screen opened with the account of this id. */
    public static void signIn(MainActivityAdmin home, String id) throws InterruptedException {
        Intent signInScreen = shadowOf(home).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signInScreen.getAction());
        shadowOf(home).receiveResult(signInScreen, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, id)
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-" + id)
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "User " + id));
        StandInApp.settle();
    }

    /** Taps the home screen's category tile of this title: the song list it opens. */
    public static Activity category(MainActivityAdmin home, String title) throws InterruptedException {
        ViewGroup tiles = home.findViewById(R.id.categories);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView label = tiles.getChildAt(i).findViewById(R.id.wideTileLabel);
            if (title.contentEquals(label.getText())) {
                tiles.getChildAt(i).performClick();
                StandInApp.settle();
                return follow(home);
            }
        }
        throw new AssertionError("no category tile " + title);
    }

    /** The list's row of the song (rows carry their song id as tag). */
    public static View row(Activity list, String songId) {
        ViewGroup grid = list.findViewById(R.id.songsGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (songId.equals(grid.getChildAt(i).getTag())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + songId + " in " + StandInApp.texts(grid));
    }

    /** Home's category tile, then the song row's menu: the ToDoActivity it opens. */
    public static ToDoActivity menu(MainActivityAdmin home, String category, String songId) throws InterruptedException {
        Activity list = category(home, category);
        row(list, songId).findViewById(R.id.menuLayout).performClick();
        return (ToDoActivity) follow(list);
    }

    /** Builds the activity started last. */
    public static Activity follow(Activity from) throws InterruptedException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        StandInApp.settle();
        return activity;
    }

    /** The tile of the menu's shown page whose title is this text. */
    public static View tile(Activity menu, String title) {
        View page = menu.findViewById(R.id.actionsToDo);
        for (int row : new int[] {R.id.firstRow, R.id.secondRow}) {
            ViewGroup tiles = page.findViewById(row);
            for (int i = 0; i < tiles.getChildCount(); i++) {
                TextView label = tiles.getChildAt(i).findViewById(R.id.pagerFeatureTitle);
                if (title.contentEquals(label.getText())) {
                    return tiles.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** The value stored at url (maps, lists, strings, numbers), null when none. */
    public static Object read(String url) throws InterruptedException {
        final AtomicReference<Object> value = new AtomicReference<>();
        new Firebase(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        StandInApp.settle();
        return value.get();
    }
}
