/*
 * Opens SongListActivityAdmin from the admin home screen's bottom-bar buttons or from hand-built
 * intents, and checks its title, rows, add button and paging. Data is written straight into the
 * songs database before the screen opens. start() builds the screen and then advances the main
 * looper so the grid lays out, because songNames() reads the grid's child views, which exist only
 * for laid-out rows. The approval test also depends on layout: rows past the first page appear
 * only after a swipe and a scroll to the end.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The user's song lists and the approval list, opened from the home screen's bottom bar or by intent. */
@RunWith(RobolectricTestRunner.class)
public class SongListActivityAdminTest {
    /**
     * Built once per test in setUp; open() taps its buttons and drains the intents it started.
     */
    private MainActivityAdmin home;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
    }

    @Test
    public void signedInUserSeesTheirSharedSongsAndRecordings() throws Exception {
        // User 3003 is written with two shared songs and one upload before signing in, so both
        // lists have known contents.
        new Firebase(StandInData.SONGS_DB + "4/users/3003").setValue(Map.of("id", "3003",
                "songsShared", List.of("twinkle_twinkle", "happy_birthday"), "songsUploaded", List.of("fur_elise")));
        StandInApp.signIn("3003");

        SongListActivityAdmin shared = open(R.id.tbShared);
        assertEquals("Shared Songs", title(shared));
        // Compared as a set, so only the contents of the shared list are checked, not their order.
        assertEquals(Set.of("Twinkle Twinkle Little Star", "Happy Birthday"), new HashSet<>(songNames(shared)));
        // The add button shows on My Recordings but not on Shared Songs.
        assertEquals(View.GONE, shared.findViewById(R.id.add_song_float_button_1).getVisibility());

        SongListActivityAdmin recordings = open(R.id.tbRecordings);
        assertEquals("My Recordings", title(recordings));
        assertEquals(List.of("Fur Elise"), songNames(recordings));
        assertEquals(View.VISIBLE, recordings.findViewById(R.id.add_song_float_button_1).getVisibility());
    }

    @Test
    public void noDownloadsShowNoResultAndOfferTheDownloadFeature() throws Exception {
        // No downloads are stored for this user, so the list opens empty.
        SongListActivityAdmin downloads = open(R.id.tbDownloads);

        assertEquals("Downloaded Songs", title(downloads));
        assertEquals(List.of(), songNames(downloads));
        assertEquals("No songs found.", ShadowToast.getTextOfLatestToast());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please purchase this feature", shadowOf(offer).getTitle().toString());
        // The offer lists the IN region's three ways to pay; item 2 is Coupon.
        assertEquals(List.of("Google", "Paytm", "Coupon"), labels(shadowOf(offer).getItems()));
        // The product offered is the download feature: paying by code names it.
        shadowOf(offer).clickOnItem(2);
        assertEquals("Download Songs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void approvalModeLoadsOnePageFromTheFirstIdPerSwipe() throws Exception {
        List<String> ids = new ArrayList<>();
        // 31 submitted songs are one more than the 30 that fill the first page, so the last one
        // shows whether a second page loads.
        for (int i = 0; i < 31; i++) {
            new Firebase(StandInData.SONGS_DB + "4/songInfo/s" + i).setValue(Map.of("id", "s" + i, "name", "Song " + i,
                    "type", "FREE", "hand", "RIGHT", "status", "SUBMITTED"));
            ids.add("s" + i);
        }
        new Firebase(StandInData.SONGS_DB + "4/approvalList").setValue(ids);

        // The APPROVAL mode extra alone selects the approval list and its title.
        SongListActivityAdmin approval = start(new Intent(home, SongListActivityAdmin.class).putExtra("mode", "APPROVAL"));
        GridView grid = approval.findViewById(R.id.songsGridView);
        assertEquals("Approve Songs", title(approval));
        assertEquals(30, grid.getAdapter().getCount());
        assertEquals("Song 0", songNames(approval).get(0));

        scrollToEnd(grid);
        // Reaching the end of the grid without a swipe does not load the next page.
        assertEquals(30, grid.getAdapter().getCount());

        // After the 80 px swipe up, scrolling to the end loads the one remaining song, making 31.
        swipeUp(grid);
        scrollToEnd(grid);
        assertEquals(31, grid.getAdapter().getCount());
    }

    @Test
    public void unknownExtrasLeaveTheScreenEmpty() throws Exception {
        // SEARCH is not a mode this screen handles: the title stays empty, no adapter is set, and
        // back still finishes the screen.
        SongListActivityAdmin list = start(new Intent(home, SongListActivityAdmin.class).putExtra("mode", "SEARCH"));

        assertEquals("", title(list));
        assertNull(((GridView) list.findViewById(R.id.songsGridView)).getAdapter());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** Taps a bottom-bar button on the home screen and starts the screen it asks for. */
    private SongListActivityAdmin open(int buttonId) throws InterruptedException {
        // Drains every intent the home screen has started so far, so the intent read after the
        // click is the one the button started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // The sign-in screen and anything else the home screen started before.
        }
        home.findViewById(buttonId).performClick();
        return start(shadowOf(home).getNextStartedActivity());
    }

    private static SongListActivityAdmin start(Intent intent) throws InterruptedException {
        // settle() lets the data loads finish, then layout() lays out the rows they produced.
        SongListActivityAdmin activity = Robolectric.buildActivity(SongListActivityAdmin.class, intent).setup().get();
        StandInApp.settle();
        layout();
        return activity;
    }

    /** Runs the pending frames, which lay the grid out. */
    private static void layout() throws InterruptedException {
        // Advances main-looper time by 100 ms to run posted frames and callbacks, then settles any
        // work they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StandInApp.settle();
    }

    private static void scrollToEnd(GridView grid) throws InterruptedException {
        // Selecting the last position scrolls it into view, which is how the test reaches the end
        // of the list.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        layout();
    }

    /** A finger moving 80 px up the grid: more than the 50 px that allows the next page. */
    private static void swipeUp(GridView grid) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Each step is {action, y} and x stays at 100. The down and the first move are both at y
        // 400; the finger then moves to 320, a rise of 80 px, and lifts there.
        float[][] steps = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_MOVE, 320}, {MotionEvent.ACTION_UP, 320}};
        for (float[] step : steps) {
            // All events share one timestamp, so no time passes during the swipe.
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) step[0], 100, step[1], 0));
        }
        layout();
    }

    private static String title(SongListActivityAdmin activity) {
        return ((TextView) activity.findViewById(R.id.catName)).getText().toString();
    }

    /** The song names of the grid's shown rows, top to bottom. */
    private static List<String> songNames(SongListActivityAdmin activity) {
        GridView grid = activity.findViewById(R.id.songsGridView);
        List<String> names = new ArrayList<>();
        // Child views cover only laid-out rows, so this sees what is on screen, unlike the
        // adapter's full count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.songName)).getText().toString());
        }
        return names;
    }

    /**
     * Turns the dialog's item labels into strings so they compare equal to a List of String.
     */
    private static List<String> labels(CharSequence[] items) {
        List<String> labels = new ArrayList<>();
        for (CharSequence item : items) {
            labels.add(item.toString());
        }
        return labels;
    }
}
