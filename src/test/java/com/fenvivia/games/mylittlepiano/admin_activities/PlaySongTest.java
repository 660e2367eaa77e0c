package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Playing a song on the piano screen, and the verse buttons. */
public class PlaySongTest extends PianoScreenCase {
    @Test
    public void openingAFreeSongPlaysItThrough() throws Exception {
        // Two verses, C4 D4 then E4, each note a DOWN and then an UP 100 ms later; playCount
        // starts at 3.
        PianoScreen.writeSong("tiny_play", "Tiny Play", PianoScreen.verse("C4", "D4"), PianoScreen.verse("E4"));

        screen = PianoScreen.open("tiny_play");
        // Opening the screen plays the song by itself, and " E" is the history line of the last
        // verse.
        screen.waitFor("the last verse", () -> screen.historyTexts.contains(" E"));
        // The assertions below need the game back in IDLE with both toggles unchecked and enabled,
        // not just the last verse shown.
        screen.waitForControlsReset();

        for (int layout : new int[] {R.id.downloadFeatureLayout, R.id.notesFeatureLayout, R.id.rateFeatureLayout, R.id.shareFeatureLayout}) {
            assertEquals(View.VISIBLE, screen.activity.findViewById(layout).getVisibility());
        }
        assertEquals(View.GONE, screen.activity.findViewById(R.id.unlockFeatureLayout).getVisibility());
        // Recorded texts drop only a repeat of the text just before, so this is the song name,
        // then the first note with its octave and later notes without it.
        assertEquals(List.of("Tiny Play", "C4", "D", "E"), screen.mainTexts);
        // The history line grows within a verse (" C4", " C4 D") and starts again at " E" for the
        // second verse.
        assertEquals(List.of(" C4", " C4 D", " E"), screen.historyTexts);
        // The counter goes 1, 2 and then back to 1 once the song has ended.
        assertEquals(List.of("1", "2", "1"), screen.verseTexts);
        assertEquals(List.of("C4", "D4", "E4"), List.copyOf(screen.litKeys));
        // The SoundPool is a private field of NotePlayer, read by reflection so that its shadow
        // can tell which raw resources were played.
        SoundPool sounds = ReflectionHelpers.getField(NotePlayer.getInstance(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.c4) && shadowOf(sounds).wasResourcePlayed(R.raw.e4));
        assertEquals("Play", screen.toggle(R.id.playSong).getText().toString());
        // One play raises the stored count from 3 to 4, read back as a Long.
        assertEquals(4L, StandInData.valueAt(PianoScreen.STORAGE + "/songInfo/tiny_play/playCount"));

        // The statistics are written only after the activity is paused, so the test waits for
        // them.
        screen.controller.pause();
        screen.waitFor("the statistics flush", () -> !StandInData.statistics("tiny_play").isEmpty());
        assertEquals(Map.of("PLAY", 1L), StandInData.statistics("tiny_play"));
    }

    /**
     * IDLE: Prev stops at the first verse, Next at the last wraps to the first (SIMPLE keyboard).
     * PLAY starts at the verse counter; Next while playing stops and moves on; unchecking stops
     * and sets the counter back.
     */
    @Test
    public void verseButtonsAndPlayFollowTheVerseCounter() throws Exception {
        // Each note of the first verse is held for 600 ms, which leaves time to tap a button while
        // that verse plays.
        PianoScreen.writeSong("tiny_verses", "Tiny Verses", PianoScreen.verse(600, "C4", "D4", "E4", "F4"), PianoScreen.verse("G4"));
        screen = PianoScreen.open("tiny_verses");
        screen.waitFor("the last verse", () -> screen.historyTexts.contains(" G"));
        screen.waitForControlsReset();

        // At verse 1, Prev leaves the counter at 1.
        screen.click(R.id.decreaseVerse);
        assertEquals("1", screen.text(R.id.txtVerse));
        // From verse 1, two taps on Next go to 2 and then wrap to 1; a third tap gives 2.
        screen.click(R.id.increaseVerse);
        screen.click(R.id.increaseVerse);
        assertEquals("1", screen.text(R.id.txtVerse));
        screen.click(R.id.increaseVerse);
        assertEquals("2", screen.text(R.id.txtVerse));

        screen.historyTexts.clear();
        // Play starts at verse 2, so only " G" plays, and the counter is back to 1 afterwards.
        screen.click(R.id.playSong);
        screen.waitForControlsReset();
        assertEquals(List.of(" G"), screen.historyTexts);
        assertEquals("1", screen.text(R.id.txtVerse));

        screen.historyTexts.clear();
        // The tap is posted on the main looper as soon as " C4" shows, so it lands while the first
        // verse is still playing.
        screen.tapWhenHistoryShows(" C4", R.id.increaseVerse);
        screen.click(R.id.playSong);
        screen.waitForControlsReset();
        assertEquals("2", screen.text(R.id.txtVerse));
        assertFalse(screen.historyTexts.toString(), screen.historyTexts.contains(" G"));
        screen.click(R.id.decreaseVerse);
        // the stopped task notices the stop before its next note; a new play before that revives it
        Thread.sleep(1500);

        screen.historyTexts.clear();
        // The tap unchecks Play mid-verse, which stops playback and sets the counter back to 1
        // before G is reached.
        screen.tapWhenHistoryShows(" C4", R.id.playSong);
        screen.click(R.id.playSong);
        screen.waitForControlsReset();
        assertEquals("1", screen.text(R.id.txtVerse));
        assertFalse(screen.historyTexts.toString(), screen.historyTexts.contains(" G"));
    }
}
