/*
 * Drives PianoViewUtils' progress helpers directly rather than through key presses. A one-verse
 * song is opened only to get a live screen; startLearning then swaps in songs of 20, 10 and 4
 * empty verses, and GameState's counter is stepped by hand. Each loop calls one helper per counter
 * value and records what it produced: the main text shown, whether a new key reached the
 * statistics repository's pending counts, or the dialog heading and the counter at which the
 * interstitial showed. Pausing the activity at the end leads to the pending counts being written,
 * and these are then compared per song.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.StandInData;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Verse;
import com.fenvivia.games.mylittlepiano.state.GameState;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Learn rules: progress messages, learn-percent milestones and interstitial placements. */
public class LearnProgressTest extends PianoScreenCase {
    /**
     * The progress message and the dialog's heading by the share of verses done, the learn percent
     * logged at each quarter mark, and the interstitial at the marks the placements property names
     * ("25|75").
     */
    @Test
    public void progressMilestonesAndInterstitialsFollowTheShareOfVersesDone() throws Exception {
        PianoScreen.writeSong("tiny_rules", "Tiny Rules", PianoScreen.verse("C4"));
        screen = PianoScreen.open("tiny_rules");
        screen.waitFor("the song to play through", () -> screen.historyTexts.contains(" C4"));
        screen.waitForControlsReset();

        final List<String> shown = new ArrayList<>();
        // Registered with null rather than a text such as "WRONG", so it records whichever main
        // text appears; only the first one per step is kept.
        screen.whenMainTextShows(null, () -> shown.add(screen.text(R.id.txMain)));
        List<String> messages = new ArrayList<>();
        startLearning(verses("twenty_verses", 20));
        for (int counter = 0; counter < 20; counter++) {
            shown.clear();
            PianoViewUtils.showProgressMessage(screen.activity);
            // Idling the main looper runs the posted text update before shown is read.
            shadowOf(Looper.getMainLooper()).idle();
            messages.add(shown.get(0));
            GameState.incrementCounter();
        }
        // One message per counter value 0 to 19: counter 0 gives "A Great Start", counters 9 and
        // 10 the halfway text, and counters 17 to 19 an empty message.
        assertEquals(List.of("A Great Start", "Keep Going", "Good Job", "Good Job", "Good Job", "Doing Great", "Doing Great",
                "Doing Great", "Doing Great", "Crossed the Halfway Mark", "Crossed the Halfway Mark", "Keep Going",
                "Keep Going", "Keep Going", "Keep Going", "Almost There", "Almost There", "", "", ""), messages);

        // Read by reflection; a larger size after a call means awardMilestone queued a new
        // statistics key.
        Map<String, Integer> pending = ReflectionHelpers.getField(StatisticsRepository.getInstance(), "pendingCounts");
        List<Integer> marks = new ArrayList<>();
        startLearning(verses("ten_verses", 10));
        for (int counter = 0; counter < 10; counter++) {
            int before = pending.size();
            PianoViewUtils.awardMilestone();
            if (pending.size() > before) {
                marks.add(counter);
            }
            GameState.incrementCounter();
        }
        // Worked out as (counter + 1) of 10 verses: counter 2 is 30%, the first at or past 25;
        // counter 4 is 50; counter 7 is 80, the first at or past 75 (counter 6 is only 70).
        assertEquals(List.of(2, 4, 7), marks);

        final List<Integer> adsAt = Collections.synchronizedList(new ArrayList<Integer>());
        // The override records the counter each time show is called, so the test sees at which
        // verses the interstitial appeared.
        InterstitialAd ad = new InterstitialAd(screen.activity) {
            @Override
            public void show() {
                adsAt.add(GameState.getCounter());
                super.show();
            }
        };
        ad.loadAd(null);
        AppUtils.getInstance().interstitialAd = ad;
        List<String> headings = new ArrayList<>();
        startLearning(verses("four_verses", 4));
        for (int counter = 0; counter < 4; counter++) {
            // The dialog call runs on its own thread while this thread answers it with Next; join
            // then gives it up to 5 seconds to return.
            Thread learner = new Thread(() -> PianoViewUtils.showVerseCompleteDialog(screen.activity));
            learner.start();
            headings.add(screen.answerVerseDialog(R.id.nextVerse));
            learner.join(5000);
            StandInApp.settle();
            GameState.incrementCounter();
        }
        assertEquals(List.of("Yay! A Great Start", "Just Crossed The Halfway Mark", "Keep Going", "Congratulations!"), headings);
        // By the same (counter + 1) reckoning over 4 verses, counter 0 is 25% and counter 2 is
        // 75%, the two placements; counter 1 (50%) and counter 3 (100%) show no ad.
        assertEquals(List.of(0, 2), adsAt);

        // Pausing the activity leads to the statistics being written; the wait polls until both
        // songs have their three keys.
        screen.controller.pause();
        screen.waitFor("the statistics flush", () -> StandInData.statistics("ten_verses").size() == 3
                && StandInData.statistics("four_verses").size() == 3);
        assertEquals(Map.of("25|LEARNPCENT", 1L, "50|LEARNPCENT", 1L, "75|LEARNPCENT", 1L), StandInData.statistics("ten_verses"));
        assertEquals(Map.of("25|LEARNPCENT", 1L, "50|LEARNPCENT", 1L, "75|LEARNPCENT", 1L), StandInData.statistics("four_verses"));
    }

    /**
     * A song with only an id and count empty verses; these steps depend on the verse count and the
     * counter, not on any notes.
     */
    private static Song verses(String id, int count) {
        Song song = new Song();
        song.setId(id);
        List<Verse> verseList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            verseList.add(new Verse());
        }
        song.setVerseList(verseList);
        return song;
    }

    /**
     * Sets the song being learned and then calls resetIdle; the asserted indices show each loop's
     * counter starting from 0.
     */
    private static void startLearning(Song song) {
        GameState.learnSong(song);
        GameState.resetIdle();
    }
}
