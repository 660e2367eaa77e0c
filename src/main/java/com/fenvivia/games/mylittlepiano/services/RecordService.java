/*
 * Captures notes played during recording into a buffer verse, then writes them into the current
 * song's verse list at the index held by GameState's counter. Note times are collected as absolute
 * values and are converted to gaps between notes when saved. setActivity must be called first,
 * since startRecording and stopRecording post UI changes to that activity. A full take goes
 * startRecording, then addNote repeatedly, then stopRecording, which saves only a non-empty buffer
 * and returns GameState to idle.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Verse;
import com.fenvivia.games.mylittlepiano.state.GameState;

import java.util.ArrayList;
import java.util.List;

public class RecordService {
    private static RecordService instance = new RecordService();

    /**
     * Buffer for the take in progress. It is reused between takes and copied, not handed over,
     * when saved.
     */
    private Verse currentVerse = new Verse();
    private Activity activity;
    private boolean recording;

    public static RecordService getInstance() {
        return instance;
    }

    private RecordService() {}

    private void toRelativeTimings(Verse verse) {
        List<Note> noteList = verse.getNoteList();

        // Walks backward so each subtraction still sees the previous note's absolute time.
        // Absolute times 150, 400 and 1000 become 0, 250 and 600. Walking forward would subtract
        // values that were already converted.
        for (int index = noteList.size() - 1; index > 0; index--) {
            Note currentNote = noteList.get(index);
            Note previousNote = noteList.get(index - 1);
            currentNote.setPlayNextNoteAt(currentNote.getPlayNextNoteAt() - previousNote.getPlayNextNoteAt());
        }

        if (!noteList.isEmpty()) {
            noteList.get(0).setPlayNextNoteAt(0);
        }
    }

    private void clearBuffer() {
        currentVerse.getNoteList().clear();
    }

    public void insertVerseAt(int verseIndex) {
        // verseIndex may equal the list size, which appends the new verse.
        GameState.getSong().getVerseList().add(verseIndex,new Verse());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addNote(Note note) {
        currentVerse.getNoteList().add(note);
    }

    public void startRecording(Song song) {
        this.recording = true;
        GameState.recordSong(song);
        // The buffer is emptied before the UI changes so a new take never inherits notes from an
        // earlier one.
        clearBuffer();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button recordButton = activity.findViewById(R.id.record);
                recordButton.setBackgroundResource(android.R.drawable.radiobutton_off_background);
                Button clearButton = activity.findViewById(R.id.clearVerse);
                clearButton.setVisibility(View.VISIBLE);
                PianoViewUtils.showFadingMessage(activity, "RECORDING NOW");
            }
        });
    }

    public boolean isBufferEmpty() {
        return currentVerse.getNoteList().isEmpty();
    }

    public void clearVerse() {
        currentVerse.getNoteList().clear();
        PianoViewUtils.showFadingMessage(activity, "VERSE CLEARED");
    }

    public boolean isRecording() {
        return recording;
    }

    public void stopRecording() {
        recording = false;
        // An empty take leaves the song's verse list untouched.
        if (!isBufferEmpty()) {
            saveVerse();
        }
        PianoViewUtils.showFadingMessage(activity, "RECORDING STOPPED");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button recordButton = activity.findViewById(R.id.record);
                recordButton.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            }
        });
        GameState.setIdleMode();
    }

    public void saveVerse() {
        List<Verse> verseList = GameState.getSong().getVerseList();
        // The counter must lie between 0 and the list size. When it equals the size, a blank verse
        // is appended first so the get below succeeds, and a larger counter throws.
        if (GameState.getCounter() == verseList.size()) {
            insertVerseAt(GameState.getCounter());
        }
        Verse verse = verseList.get(GameState.getCounter());
        // The notes are copied into a new list, so clearing the buffer afterward does not empty
        // the saved verse.
        verse.setNoteList(new ArrayList<>(currentVerse.getNoteList()));
        toRelativeTimings(verse);
        currentVerse.getNoteList().clear();
    }

}
