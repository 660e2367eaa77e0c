/*
 * Runs one verse of a song as a lesson and reports whether it was completed. playVerse walks the
 * verse's key-down notes for the current hand, replaying each one and blocking until the player
 * presses a key; submitNote queues each press and wakes it. Both share the noteQueue monitor:
 * playVerse holds it for the whole verse and releases it only inside wait(100). A wrong press
 * marks keys and restarts the verse. Three mistakes, a timeout, or a stop or repeat flag end it
 * with false. setActivity must be called first, since every UI change goes through that activity.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.core.PianoButtons;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.models.KeyboardEvent;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Verse;
import com.fenvivia.games.mylittlepiano.services.network.NetworkStatus;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

import java.util.ArrayList;
import java.util.List;

public class VersePlayer {

    private static VersePlayer instance = new VersePlayer();
    private BaseActivity activity;
    /**
     * Presses waiting to be judged. After each step, only the first entry has been judged and the
     * rest are discarded.
     */
    private List<Note> noteQueue = new ArrayList<>(2);
    /**
     * Keys marked by the latest mistake, kept so clearMistakeHighlights can restore them; both are
     * reset to null when a verse starts.
     */
    private Note wrongNote;
    private Note expectedNote;

    private VersePlayer() {

    }

    /**
     * Adds one for a note starting with C whose second-to-last character is not '#'. For example,
     * "C4" gives 3, "C#4" gives 3 and "D4" gives 2. A C note needs at least two characters.
     */
    private int keyWidth(String note) {
        if (note.substring(0, 1).equalsIgnoreCase("c")
                && !note.substring(note.length() - 2, note.length() - 1).equalsIgnoreCase("#"))
            return note.length() + 1;
        else
            return note.length();
    }

    public static VersePlayer getInstance() {
        return instance;
    }

    /**
     * A null button is ignored. The drawable is chosen by the parent layout's tag, so a key in
     * neither layout keeps its background.
     */
    private void resetKey(final Button button) {
        if (button == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if ("whiteLayout".equals(((LinearLayout) button.getParent()).getTag().toString()))
                    button.setBackgroundResource(R.drawable.piano_key_white);
                if ("blackLayout".equals(((LinearLayout) button.getParent()).getTag().toString()))
                    button.setBackgroundResource(R.drawable.black_key);
            }
        });


    }

    private void highlightWrongKeys(final Button wrongButton, final Button expectedButton) {
        activity.runOnUiThread(new Runnable() {
            // Looked up on the calling thread when the Runnable is created, then used when it runs
            // on the UI thread.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for 500 milliseconds
            @Override
            public void run() {
                vibrator.vibrate(500);
                if ("whiteLayout".equals(((LinearLayout) wrongButton.getParent()).getTag().toString()))
                    wrongButton.setBackgroundResource(R.drawable.piano_key_white_red);
                if ("blackLayout".equals(((LinearLayout) wrongButton.getParent()).getTag().toString()))
                    wrongButton.setBackgroundResource(R.drawable.black_key_red);
                // The expected key gets the current hand's drawable, not the plain key drawable.
                if ("whiteLayout".equals(((LinearLayout) expectedButton.getParent()).getTag().toString()))
                    expectedButton.setBackgroundResource(GameState.getWhiteKeyDrawable(GameState.getHand()));
                if ("blackLayout".equals(((LinearLayout) expectedButton.getParent()).getTag().toString()))
                    expectedButton.setBackgroundResource(GameState.getBlackKeyDrawable(GameState.getHand()));
            }
        });
    }

    /**
     * Presses for the other hand always pass. Otherwise the press must equal the expected note or
     * a note up to three places before or two after it.
     */
    private boolean isNoteAllowed(Note note, List<Note> noteList, int noteIndex) {

        if (!note.getHand().equals(GameState.getHand()))
            return true;

        if (note.equals(noteList.get(noteIndex)))
            return true;

        boolean allow = false;

        // For example, noteIndex 5 checks entries 2 to 7, and noteIndex 1 checks 0 to 4, with
        // negative indexes skipped and the loop stopping at the list's end.
        for (int i = noteIndex - 3; i < noteIndex + 3; i++) {
            if (i >= noteList.size())
                break;
            if (i >= 0) {
                if (note.equals(noteList.get(i))) {
                    allow = true;
                    break;
                }
            }
        }

        return allow;
    }

    private void clearMistakeHighlights() {
        if (wrongNote != null)
            resetKey(PianoButtons.getButton(wrongNote.getNote()));
        if (expectedNote != null)
            resetKey(PianoButtons.getButton(expectedNote.getNote()));
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The monitor is free only while playVerse is inside wait(100) or not running, so a call can
     * block until then.
     */
    public void submitNote(Note noteEvent) {
        synchronized (noteQueue) {
            this.noteQueue.add(noteEvent);
            if (noteQueue.size() > 0)
                noteQueue.notify();
        }
    }

    /**
     * Returns true when every note was pressed correctly; on the last verse and while connected,
     * this is always true.
     */
    public boolean playVerse(Song song, Verse verse) throws InterruptedException {

        synchronized (noteQueue) {
            noteQueue.clear();
            expectedNote = null;
            wrongNote = null;

            int historyWidth = 0;
            int wrongCount = 0;
            for (int i = 0; i < verse.getNoteList().size(); ) {
                Note note = verse.getNoteList().get(i);
                if (note.getEvent().equals(KeyboardEvent.UP) || !note.getHand().equals(GameState.getHand())) {
                    i++;
                    continue;
                }

                // Added before the press is judged, so a correct press highlights history up to
                // and including this note.
                historyWidth = historyWidth + keyWidth(verse.getNoteList().get(i).getNote());
                // The time limit is per note and restarts for each expected note.
                long playTime = System.currentTimeMillis();
                GameState.validateSong(song);
                while (noteQueue.isEmpty()) {
                    Note noteEvent = verse.getNoteList().get(i);
                    // Replayed on every pass of the loop, about every 100 ms until a press
                    // arrives.
                    PianoViewUtils.playNote(activity, noteEvent, null);
                    if (Flags.stopRequested) {
                        clearMistakeHighlights();
                        return false;
                    }
                    // Releases the monitor so submitNote can add a press; it returns on notify or
                    // after 100 ms.
                    noteQueue.wait(100);
                    if (Flags.repeatVerseRequested) {
                        // repeatVerseRequested is cleared here, so one set flag ends only one verse.
                        Flags.repeatVerseRequested = false;
                        return false;
                    }

                    // The limit scales with the whole note list, including up events and
                    // other-hand notes. For example, 10 entries allow 5000 ms per note.
                    if (System.currentTimeMillis() - playTime > verse.getNoteList().size() * 500) {
                        clearMistakeHighlights();
                        PianoViewUtils.showFadingMessage(activity, "WATCH CAREFULLY");
                        return false;
                    }
                }

                GameState.learnSong(song);
                // Only the first queued press is judged.
                if (isNoteAllowed(noteQueue.get(0), verse.getNoteList(), i)) {
                    i++;
                    PianoViewUtils.highlightHistoryText(activity, historyWidth);
                } else {
                    wrongCount++;
                    wrongNote = noteQueue.get(0);
                    expectedNote = verse.getNoteList().get(i);
                    highlightWrongKeys(PianoButtons.getButton(wrongNote.getNote()), PianoButtons.getButton(expectedNote.getNote()));
                    PianoViewUtils.showFadingMessage(activity, "WRONG");
                    PianoViewUtils.sleepMillis(2000);
                    clearMistakeHighlights();
                    PianoViewUtils.showFadingMessage(activity, "TRY AGAIN");
                    PianoViewUtils.highlightHistoryText(activity, -1);
                    if (wrongCount >= 3) {
                        PianoViewUtils.showFadingMessage(activity, "WATCH CAREFULLY");
                        clearMistakeHighlights();
                        return false;
                    }
                    // After a mistake, the verse restarts from its first note with an empty
                    // history.
                    i = 0;
                    historyWidth = 0;
                }
                // Presses that arrived alongside the judged one are dropped, so each step judges
                // only one press.
                noteQueue.clear();
            }
            // Applies when the counter is below the last verse index. For example, counter 1 with
            // 3 verses gives 1 < 2, while counter 2 falls through to return true.
            if (GameState.getCounter() < song.getVerseList().size() - 1) {
                clearMistakeHighlights();
                if (NetworkStatus.getInstance().isConnected()) {
                    PianoViewUtils.showProgressMessage(activity);
                    PianoViewUtils.awardMilestone();
                    PianoViewUtils.sleepMillis(1000);
                    return true;
                } else {
                    PianoViewUtils.showVerseCompleteDialog(activity);
                    // When offline, the result is the validationPassed flag as it stands after the
                    // dialog call.
                    return Flags.validationPassed;
                }
            }
            clearMistakeHighlights();
            return true;
        }
    }

}
