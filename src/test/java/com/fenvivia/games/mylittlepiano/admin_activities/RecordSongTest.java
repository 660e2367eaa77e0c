/*
 * Drives one recording from start to end under Robolectric in a landscape 640x360dp configuration.
 * User 2002 signs in on the admin home screen, opens My Recordings and creates a public song
 * through the add-song dialog. The test then records two verses on PianoActivityAdmin, backs out
 * and checks what was stored. Each screen is built from the intent the previous one started, and
 * StandInApp.settle() runs between steps so pending work finishes before the next assertion. The
 * helpers read stored values by path under AppConfig's storage root, wait out the piano's loading
 * dialog, and turn a verse's note maps into short strings for comparison.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.core.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A new song from "My Recordings", recorded on the piano in RECORDER mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class RecordSongTest {

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordANewSongFromMyRecordings() throws Exception {
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        // Answers the sign-in request as user 2002, the id later expected in createdByUserId and
        // under users/2002.
        SignInScreen.answer(home, "2002");
        home.findViewById(R.id.tbRecordings).performClick();
        // The song list is built from the intent the Recordings button started, so it receives
        // whatever extras the home screen put there.
        SongListActivityAdmin list = Robolectric.buildActivity(SongListActivityAdmin.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        StandInApp.settle();

        list.findViewById(R.id.add_song_float_button_1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For this user the add-song dialog hides the admin status control, yet the song is still
        // stored with status PUBLISHED below.
        assertEquals(View.GONE, dialog.findViewById(R.id.changeStatusAdmin).getVisibility());
        // Choosing private shows the private message; public is then chosen, so the stored
        // visibility is public.
        dialog.findViewById(R.id.privateOption).performClick();
        assertEquals(list.getString(R.string.privateMessage), text(dialog.findViewById(R.id.visibilityMessage)));
        dialog.findViewById(R.id.publicOption).performClick();
        ((EditText) dialog.findViewById(R.id.songTitle)).setText("my first tune");
        // Saving both stores the song and starts the piano; settle() lets the writes and the start
        // finish before they are read.
        dialog.findViewById(R.id.saveSong).performClick();
        StandInApp.settle();

        Intent recorderIntent = shadowOf(list).getNextStartedActivity();
        String id = recorderIntent.getStringExtra("currentSongId");
        // The id is digits, an underscore, then the typed title with spaces turned into
        // underscores, for example 123_my_first_tune.
        assertTrue(id, id.matches("\\d+_my_first_tune"));
        assertEquals("RECORDER", recorderIntent.getStringExtra("keyboardType"));
        Map<String, Object> song = (Map<String, Object>) stored("songs/" + id);
        // The stored name is title-cased from the typed text; language, type, hand and status are
        // set although the dialog never asked for them here.
        assertEquals(List.of("My First Tune", "English", "public", "FREE", "RIGHT", "PUBLISHED", "2002"),
                List.of(song.get("name"), song.get("language"), song.get("visibility"), song.get("type"),
                        song.get("hand"), song.get("status"), song.get("createdByUserId")));
        assertEquals("My First Tune", ((Map<String, Object>) stored("songInfo/" + id)).get("name"));
        // The new id is the only entry in the user's songsUploaded, and the list screen already
        // shows the new name without being reopened.
        assertEquals(List.of(id), ((Map<String, Object>) stored("users/2002")).get("songsUploaded"));
        assertTrue(StandInApp.texts(list.getWindow().getDecorView()).contains("My First Tune"));

        PianoActivityAdmin piano = openPiano(recorderIntent);
        piano.findViewById(R.id.exitIntro).performClick();
        // The first tap on record starts recording and enables clearVerse.
        piano.findViewById(R.id.record).performClick();
        assertEquals("RECORDING NOW", text(piano.findViewById(R.id.txMain)));
        assertTrue(piano.findViewById(R.id.clearVerse).isEnabled());
        // D4 is pressed and then cleared, so it must not appear in the stored first verse.
        press(piano, R.id.buttonD4);
        piano.findViewById(R.id.clearVerse).performClick();
        press(piano, R.id.buttonC4);
        press(piano, R.id.buttonE4);
        // increaseVerse moves to verse 2 and G4 is recorded there; the second tap on record stops
        // recording.
        piano.findViewById(R.id.increaseVerse).performClick();
        assertEquals("RECORDING VERSE: 2", text(piano.findViewById(R.id.txMain)));
        press(piano, R.id.buttonG4);
        piano.findViewById(R.id.record).performClick();
        assertEquals("RECORDING STOPPED", text(piano.findViewById(R.id.txMain)));
        // Backing out finishes the piano and saves the recording.
        piano.onBackPressed();
        StandInApp.settle();

        assertTrue(piano.isFinishing());
        song = (Map<String, Object>) stored("songs/" + id);
        assertEquals("PUBLISHED", song.get("status"));
        List<Map<String, Object>> verses = (List<Map<String, Object>>) song.get("verseList");
        // The first note of each verse is saved with playNextNoteAt 0, so only C4 DOWN and G4 DOWN
        // carry the trailing 0.
        assertEquals(List.of("C4 DOWN 0", "C4 UP", "E4 DOWN", "E4 UP"), notes(verses.get(0)));
        assertEquals(List.of("G4 DOWN 0", "G4 UP"), notes(verses.get(1)));
        // The verses are written only to the full song record, not to its songInfo summary.
        assertFalse(((Map<String, Object>) stored("songInfo/" + id)).containsKey("verseList"));

        // Opening the same song again in RECORDER mode finds the saved verses and asks whether to
        // continue or record anew.
        openPiano(recorderIntent);
        assertEquals(List.of("Update Song", "Would you like to CONTINUE your previous recording?", "Record New", "Continue"),
                StandInApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /** The piano once its loading dialog is gone and its keyboard has scrolled to octave 4. */
    private static PianoActivityAdmin openPiano(Intent intent) throws InterruptedException {
        // The loop settles up to 100 times while a ProgressDialog is showing. If the dialog is
        // still up after that, the assertion fails the test instead of letting it run against a
        // half-loaded piano.
        PianoActivityAdmin piano = Robolectric.buildActivity(PianoActivityAdmin.class, intent).setup().get();
        for (int i = 0; i < 100 && loading(); i++) {
            StandInApp.settle();
        }
        assertFalse(loading());
        StandInApp.settle();
        // The keyboard scrolls smoothly: let the time pass and draw a frame, as the screen does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bitmap matches the decor view's measured size, so the whole window is drawn once.
        View root = piano.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return piano;
    }

    /**
     * True while any dialog shown so far is a ProgressDialog still on screen; dialogs already
     * dismissed do not count.
     */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a touch down and a touch up at (1, 1) inside the key view, with both events stamped at
     * the same uptime.
     */
    private static void press(PianoActivityAdmin piano, int key) throws InterruptedException {
        View view = piano.findViewById(key);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The real 20 ms sleeps put wall-clock time between the down and the up and between one
        // press and the next; the event times themselves do not change.
        Thread.sleep(20);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(20);
    }

    /** "note event", with the time for a note saved at 0, the start of its verse. */
    @SuppressWarnings("unchecked")
    private static List<String> notes(Map<String, Object> verse) {
        // For example {note: C4, event: DOWN, playNextNoteAt: 0} becomes "C4 DOWN 0", while any
        // nonzero time leaves the suffix off, giving "C4 UP".
        List<String> notes = new ArrayList<>();
        for (Map<String, Object> note : (List<Map<String, Object>>) verse.get("noteList")) {
            Number at = (Number) note.get("playNextNoteAt");
            notes.add(note.get("note") + " " + note.get("event") + (at.longValue() == 0 ? " 0" : ""));
        }
        return notes;
    }

    private static String text(View view) {
        // Casts to TextView, so it is only for views that are text views.
        return ((TextView) view).getText().toString();
    }

    /** The stored value at path under the app's storage root (e.g. "songs/<id>"), null when none. */
    private static Object stored(String path) throws InterruptedException {
        // The root and the path are joined with a slash, so callers pass the path without a
        // leading one.
        return StandInData.valueAt(AppConfig.getStoragePath() + "/" + path);
    }
}
