package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.state.GameState;

import org.junit.Test;

import java.util.Collections;

/** Learn rules: which notes count while the verse player waits, and when the verse is shown again. */
public class LearnMistakesTest extends PianoScreenCase {
    /**
     * A note up to two places ahead of the awaited one counts (D4 for C4), four ahead does not (E4);
     * the third wrong note, and a verse not played within 500 ms a note, show the verse again.
     */
    @Test
    public void earlyNotesCountWithinTheWindowAndThreeWrongOrSlowAnswersShowTheVerseAgain() throws Exception {
        PianoScreen.writeSong("tiny_window", "Tiny Window", PianoScreen.verse("C4", "D4", "E4", "F4"));
        screen = PianoScreen.open("tiny_window");
        screen.waitFor("the song to play through", () -> screen.historyTexts.contains(" C4 D E F"));
        screen.waitForControlsReset();
        screen.mainTexts.clear();

        screen.click(R.id.toggleButton);
        screen.waitForText("YOUR TURN", 1);
        screen.answer("E4");
        screen.waitForText("TRY AGAIN", 1);
        screen.answer("D4");
        screen.waitFor("D4 taken for C4", () -> screen.coloured() == 3);
        screen.answer("A4");
        screen.waitForText("TRY AGAIN", 2);
        screen.answer("A4");
        screen.waitForText("WATCH CAREFULLY", 1);
        screen.waitForText("YOUR TURN", 2);
        assertEquals(3, Collections.frequency(screen.mainTexts, "WRONG"));
        screen.waitForText("WATCH CAREFULLY", 2);
        screen.waitForText("YOUR TURN", 3);
        for (String note : new String[] {"C4", "D4", "E4", "F4"}) {
            int before = screen.coloured();
            screen.answer(note);
            screen.waitFor(note + " coloured", () -> screen.coloured() > before || GameState.getMode() == PlayMode.IDLE);
        }
        screen.waitForControlsReset();
        assertEquals(3, Collections.frequency(screen.mainTexts, "WRONG"));
    }
}
