/*
 * Checks that loading a song while an interstitial ad is loaded still ends with the song playing.
 * The home screen starts, the piano opens happy_birthday, and loadSong then switches to
 * twinkle_twinkle. After two seconds of main-looper time, the play toggle is on and the learn
 * toggle is disabled.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Landscape screen qualifiers, as the piano keyboard is landscape only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PianoInterstitialTest {

    @Test
    public void theInterstitialShownBeforeASongLoadsLetsTheSongStart() throws Exception {
        StandInApp.start();
        MainActivityAdmin home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
        Intent intent = new Intent(home, PianoActivityAdmin.class).putExtra("currentSongId", "happy_birthday");
        PianoActivityAdmin piano = Robolectric.buildActivity(PianoActivityAdmin.class, intent).setup().get();
        StandInApp.settle();
        // The loaded interstitial is the precondition for the song load below.
        assertTrue(AppUtils.getInstance().interstitialAd.isLoaded());

        Song picked = new Song();
        picked.setId("twinkle_twinkle");
        piano.loadSong(picked, KeyboardMode.SIMPLE);
        StandInApp.settle();
        // The song start follows later on the main looper, so time is advanced and settled again
        // before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandInApp.settle();

        assertTrue(((ToggleButton) piano.findViewById(R.id.playSong)).isChecked());
        // The learn toggle stays disabled while the song plays.
        assertFalse(piano.findViewById(R.id.toggleButton).isEnabled());
    }
}
