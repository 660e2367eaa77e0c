/*
 * Learns a two-verse song (C4 D4, then E4) end to end through key presses. After one playthrough,
 * Learn is toggled; each verse is played, and then the screen waits ("YOUR TURN") for the user's
 * notes. A wrong key is pressed and the key colours at that moment are captured, then the right
 * notes finish both verses. The main texts between the first and last "YOUR TURN", the verse
 * counter, the stored learn count and the written statistics are checked afterwards.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Learning a song on the piano screen, verse by verse, through the keys the user presses. */
public class LearnSongTest extends PianoScreenCase {
    @Test
    public void learningPlaysEachVerseThenWaitsForTheUsersNotes() throws Exception {
        PianoScreen.writeSong("tiny_learn", "Tiny Learn", PianoScreen.verse("C4", "D4"), PianoScreen.verse("E4"));
        screen = PianoScreen.open("tiny_learn");
        screen.waitFor("the song to play through", () -> screen.historyTexts.contains(" E"));
        screen.waitForControlsReset();
        final List<String> wrongKeys = Collections.synchronizedList(new ArrayList<String>());
        // Captures the G4 and C4 backgrounds at the moment WRONG shows: the pressed wrong key red,
        // and the awaited key highlighted.
        screen.whenMainTextShows("WRONG", () -> wrongKeys.add(screen.background("G4") + " " + screen.background("C4")));
        screen.mainTexts.clear();

        screen.click(R.id.toggleButton);
        screen.waitForText("YOUR TURN", 1);
        assertEquals(" C4 D", screen.text(R.id.txtHistoryLeft));
        screen.answer("G4");
        screen.waitForText("TRY AGAIN", 1);
        screen.answer("C4");
        screen.waitFor("C4 coloured", () -> screen.coloured() == 3);
        screen.answer("D4");
        screen.waitForText("YOUR TURN", 2);
        screen.answer("E4");
        screen.waitForControlsReset();

        assertEquals(List.of(R.drawable.piano_key_white_red + " " + R.drawable.right_piano_key_white_learn), wrongKeys);
        // The sequence runs from the first "YOUR TURN" up to the second one, which follows verse
        // 2's E after the first verse ended with "A Great Start".
        assertEquals(List.of("YOUR TURN", "G", "WRONG", "TRY AGAIN", "C4", "D", "A Great Start", "E", "YOUR TURN"),
                screen.mainTexts.subList(screen.mainTexts.indexOf("YOUR TURN"), screen.mainTexts.lastIndexOf("YOUR TURN") + 1));
        // After the mistake, G4 is back to plain white.
        assertEquals(R.drawable.piano_key_white, screen.background("G4"));
        assertEquals("1", screen.text(R.id.txtVerse));
        assertEquals(2L, StandInData.valueAt(PianoScreen.STORAGE + "/songInfo/tiny_learn/learnCount"));
        screen.controller.pause();
        screen.waitFor("the statistics flush", () -> StandInData.statistics("tiny_learn").size() == 6);
        assertEquals(Map.of("PLAY", 1L, "LEARN", 1L, "0|LEARN", 1L, "25|LEARNPCENT", 1L, "1|LEARN", 1L, "100|LEARNPCENT", 1L),
                StandInData.statistics("tiny_learn"));
    }
}
