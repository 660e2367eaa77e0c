/*
 * Records two takes of DOWN notes, given as absolute times, into RecordService and saves each as a
 * verse of the song held by GameState. Stored times are gaps from the previous note, with 0 for
 * the first: 9000, 9100, 9600 become 0, 100, 500. The first save replaces the preset verse 0.
 * After incrementCounter, the second save lands one past the last verse, so the list grows to two.
 */
package com.fenvivia.games.mylittlepiano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvivia.games.mylittlepiano.models.KeyboardEvent;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Verse;
import com.fenvivia.games.mylittlepiano.state.GameState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RecordServiceTest {

    @Test
    public void saveVerseStoresGapsAndAppendsOnePastTheLastVerse() {
        Song song = new Song();
        // This preset verse (1000, 1300, 1800) should be overwritten, not kept, since verse 0
        // later reads 0, 250.
        song.getVerseList().add(verse(1000, 1300, 1800));
        GameState.setSong(song);
        GameState.resetIdle();
        RecordService recorder = RecordService.getInstance();

        record(recorder, 5000, 5250);
        recorder.saveVerse();
        // This advances the save position to index 1, equal to the list size, so the next save
        // appends.
        GameState.incrementCounter();
        record(recorder, 9000, 9100, 9600);
        recorder.saveVerse();

        assertEquals(2, song.getVerseList().size());
        assertEquals(List.of(0L, 250L), times(song.getVerseList().get(0)));
        assertEquals(List.of(0L, 100L, 500L), times(song.getVerseList().get(1)));
        // Saving must also clear the recorded notes, or the second take would carry the first
        // one's notes.
        assertTrue(recorder.isBufferEmpty());
    }

    private static void record(RecordService recorder, long... times) {
        for (Note note : verse(times).getNoteList()) {
            recorder.addNote(note);
        }
    }

    /**
     * Builds C4 DOWN notes whose playNextNoteAt holds the given absolute times. The record helper
     * reuses it to feed the recorder.
     */
    private static Verse verse(long... times) {
        Verse verse = new Verse();
        for (long time : times) {
            Note note = new Note();
            note.setNote("C4");
            note.setEvent(KeyboardEvent.DOWN);
            note.setPlayNextNoteAt(time);
            verse.getNoteList().add(note);
        }
        return verse;
    }

    private static List<Long> times(Verse verse) {
        List<Long> times = new ArrayList<>();
        for (Note note : verse.getNoteList()) {
            times.add(note.getPlayNextNoteAt());
        }
        return times;
    }
}
