package com.fenvivia.games.mylittlepiano.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.admin_activities.MainActivityAdmin;

import org.robolectric.Robolectric;

/**
 * The ways a user takes to a song's menu and on (home screen, sign-in screen, category tile, song
 * row, the screens they start).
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
        SignInScreen.signOut();
        return home;
    }

    public static MainActivityAdmin home() throws InterruptedException {
        return home(new Intent(Intent.ACTION_MAIN));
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
}
