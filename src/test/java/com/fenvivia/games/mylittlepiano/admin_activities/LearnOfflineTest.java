/*
 * Checks learning with no active network, where the verse-complete dialog chooses between the same
 * verse and the next one. The two-verse song (C4, then E4) is played through once, the network is
 * then dropped, and learning starts. Repeat is pressed after the first verse and Next after its
 * second run, and the txtVerse counter shows which verse came back.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenvivia.games.mylittlepiano.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Learning offline: the verse-complete dialog decides how learning goes on. */
public class LearnOfflineTest extends PianoScreenCase {
    /** Offline, the verse-complete dialog decides: Repeat shows the verse again, Next moves on. */
    @Test
    public void offlineTheVerseCompleteDialogRepeatsOrMovesOn() throws Exception {
        PianoScreen.writeSong("tiny_offline", "Tiny Offline", PianoScreen.verse("C4"), PianoScreen.verse("E4"));
        screen = PianoScreen.open("tiny_offline");
        // The last verse is E4, so " E" in the history means playback reached the end before
        // learning starts.
        screen.waitFor("the song to play through", () -> screen.historyTexts.contains(" E"));
        screen.waitForControlsReset();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info is how ConnectivityManager reports no connection, so everything
        // from here runs offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.mainTexts.clear();

        screen.click(R.id.toggleButton);
        screen.waitForText("YOUR TURN", 1);
        screen.answer("C4");
        assertEquals("Yay! A Great Start", screen.answerVerseDialog(R.id.repeatVerse));
        screen.waitForText("YOUR TURN", 2);
        // Still verse 1 after Repeat.
        assertEquals("1", screen.text(R.id.txtVerse));
        screen.answer("C4");
        screen.answerVerseDialog(R.id.nextVerse);
        screen.waitForText("YOUR TURN", 3);
        // Next moved the counter on to verse 2.
        assertEquals("2", screen.text(R.id.txtVerse));
        screen.answer("E4");
        screen.waitForControlsReset();
        // The last verse done offline leaves no "A Great Start" in the main texts.
        assertFalse(screen.mainTexts.contains("A Great Start"));
    }
}
