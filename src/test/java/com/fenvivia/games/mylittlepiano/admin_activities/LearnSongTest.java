package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.state.GameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J12: learning a song on the piano screen, verse by verse, through the keys the user presses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LearnSongTest {
    private PianoScreen screen;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void learningPlaysEachVerseThenWaitsForTheUsersNotes() throws Exception {
        PianoScreen.writeSong("tiny_learn", "Tiny Learn", PianoScreen.verse("C4", "D4"), PianoScreen.verse("E4"));
        screen = PianoScreen.open("tiny_learn");
        screen.waitFor("the song to play through", () -> screen.historyTexts.contains(" E"));
        screen.waitForControlsReset();
        final List<String> wrongKeys = Collections.synchronizedList(new ArrayList<String>());
        whenMainTextShows("WRONG", () -> wrongKeys.add(screen.background("G4") + " " + screen.background("C4")));
        screen.mainTexts.clear();

        screen.click(R.id.toggleButton);
        screen.waitForText("YOUR TURN", 1);
        assertEquals(" C4 D", screen.text(R.id.txtHistoryLeft));
        answer("G4");
        screen.waitForText("TRY AGAIN", 1);
        answer("C4");
        screen.waitFor("C4 coloured", () -> coloured() == 3);
        answer("D4");
        screen.waitForText("YOUR TURN", 2);
        answer("E4");
        screen.waitForControlsReset();

        assertEquals(List.of(R.drawable.piano_key_white_red + " " + R.drawable.right_piano_key_white_learn), wrongKeys);
        assertEquals(List.of("YOUR TURN", "G", "WRONG", "TRY AGAIN", "C4", "D", "A Great Start", "E", "YOUR TURN"),
                screen.mainTexts.subList(screen.mainTexts.indexOf("YOUR TURN"), screen.mainTexts.lastIndexOf("YOUR TURN") + 1));
        assertEquals(R.drawable.piano_key_white, screen.background("G4"));
        assertEquals("1", screen.text(R.id.txtVerse));
        assertEquals(2L, PianoScreen.read(PianoScreen.STORAGE + "/songInfo/tiny_learn/learnCount"));
        screen.controller.pause();
        screen.waitFor("the statistics flush", () -> PianoScreen.statistics("tiny_learn").size() == 6);
        assertEquals(Map.of("PLAY", 1L, "LEARN", 1L, "0|LEARN", 1L, "25|LEARNPCENT", 1L, "1|LEARN", 1L, "100|LEARNPCENT", 1L),
                PianoScreen.statistics("tiny_learn"));
    }

    /** Presses the key once the verse player waits for a note. */
    private void answer(String note) throws InterruptedException {
        screen.waitFor("the player to wait for " + note, () -> GameState.getMode() == PlayMode.VALIDATION);
        screen.press(note);
    }

    /** How much of the history line is coloured as played right. */
    private int coloured() {
        CharSequence text = ((TextView) screen.activity.findViewById(R.id.txtHistoryLeft)).getText();
        if (!(text instanceof Spanned)) {
            return 0;
        }
        int end = 0;
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == screen.activity.getResources().getColor(android.R.color.holo_blue_light)) {
                end = Math.max(end, ((Spanned) text).getSpanEnd(span));
            }
        }
        return end;
    }

    private void whenMainTextShows(final String text, final Runnable action) {
        ((TextView) screen.activity.findViewById(R.id.txMain)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(text)) {
                    action.run();
                }
            }
        });
    }
}
