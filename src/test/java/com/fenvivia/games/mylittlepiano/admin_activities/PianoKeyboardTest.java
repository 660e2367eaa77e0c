/*
 * Drives the piano screen through real touch events and clicks under Robolectric. setUp starts
 * StandInApp and a settled home screen; openPiano follows the bottom bar's Piano click into the
 * keyboard, and open builds a given intent, settles, and finishes the keyboard's pending smooth
 * scroll. Tests check key tags and listeners, sound playback and key backgrounds, and MIDI
 * messages to an attached device. Others check the first-time intro, the octave scroll and its
 * full_sized_keyboard gate, a note played while paused, and the sign-in check on Record.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.SignInScreen;
import com.fenvivia.games.mylittlepiano.StandInApp;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.PianoButtons;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.listeners.KeyTouchListener;
import com.fenvivia.games.mylittlepiano.models.Note;
import com.fenvivia.games.mylittlepiano.models.UserPurchase;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * The piano keyboard (PianoActivityAdmin, landscape only): free play from the home screen's bottom
 * bar, the octave scroll and its full_sized_keyboard feature, and their rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PianoKeyboardTest {
    /**
     * Home screen built fresh for each test; openPiano and the sign-in answer both go through it.
     */
    private MainActivityAdmin home;

    @Before
    public void setUp() throws Exception {
        StandInApp.start();
        home = Robolectric.buildActivity(MainActivityAdmin.class).setup().get();
        StandInApp.settle();
    }

    /** Opens the keyboard as the user does: the home screen's bottom bar, Piano. */
    private PianoActivityAdmin openPiano() throws Exception {
        home.findViewById(R.id.tbPiano).performClick();
        return open(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Ends with scrolledTo, so every test starts from the keyboard's settled scroll position.
     */
    private PianoActivityAdmin open(Intent intent) throws Exception {
        PianoActivityAdmin piano = Robolectric.buildActivity(PianoActivityAdmin.class, intent).setup().get();
        StandInApp.settle();
        scrolledTo(piano);
        return piano;
    }

    /**
     * The keyboard's scroll position once its smooth scroll has run: Robolectric draws no frames,
     * so the frame that would finish it is drawn here.
     */
    private static int scrolledTo(Activity piano) {
        // One second of looper time lets the posted scroll start; computeScroll then applies the
        // scroller's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View keyboard = piano.findViewById(R.id.hPianoScrollView);
        keyboard.computeScroll();
        return keyboard.getScrollX();
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now, y is 1 and the meta state is 0, so only the
        // action and x vary between calls.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void freePlayKeyPlaysItsNote() throws Exception {
        PianoActivityAdmin piano = openPiano();

        // All 84 keys (12 names times octaves 1 to 7) are tagged with their own name and share the
        // single KeyTouchListener instance.
        for (int octave = 1; octave <= 7; octave++) {
            for (String name : Arrays.asList("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")) {
                Button key = PianoButtons.getButton(name + octave);
                assertEquals(name + octave, key.getTag());
                assertSame(KeyTouchListener.getInstance(), shadowOf(key).getOnTouchListener());
            }
        }
        assertTrue(((AdView) piano.findViewById(R.id.AdView1)).isLoaded());
        assertTrue(((AdView) piano.findViewById(R.id.AdView2)).isLoaded());
        // Reaches NotePlayer's SoundPool by reflection so its shadow can list playbacks by
        // resource.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(NotePlayer.getInstance(), "soundPool"));

        Button a4 = PianoButtons.getButton("A4");
        // Pressing A4 shows its letter, plays raw a4 once at full left volume and gives the key
        // its pressed background.
        touch(a4, MotionEvent.ACTION_DOWN, 1);
        assertEquals("A", text(piano, R.id.txMain));
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.a4).size());
        assertEquals(1f, sounds.getResourcePlaybacks(R.raw.a4).get(0).leftVolume, 0f);
        assertEquals(R.drawable.right_piano_key_white_learn, shadowOf(a4.getBackground()).getCreatedFromResId());

        // Releasing A4 returns the key to plain white and clears the main text after settling.
        touch(a4, MotionEvent.ACTION_UP, 1);
        StandInApp.settle();
        assertEquals(R.drawable.piano_key_white, shadowOf(a4.getBackground()).getCreatedFromResId());
        assertEquals("", text(piano, R.id.txMain));
    }

    @Test
    public void keysReachTheMidiDeviceOnceItAttaches() throws Exception {
        openPiano();
        Button cs4 = PianoButtons.getButton("C#4");
        MidiOutputDevice device = new MidiOutputDevice();
        // This press comes before the device attaches, so the two messages asserted below come
        // only from the second press.
        touch(cs4, MotionEvent.ACTION_DOWN, 1);
        touch(cs4, MotionEvent.ACTION_UP, 1);

        UsbMidiDriver.attachDevice(device);
        try {
            touch(cs4, MotionEvent.ACTION_DOWN, 1);
            touch(cs4, MotionEvent.ACTION_UP, 1);
            List<int[]> sent = device.getSentMessages();
            assertEquals(2, sent.size());
            // MIDI note-on (0x90, channel 1) for note 61, which is C#4, at velocity 127; the
            // release sends note-off (0x80) with velocity 30.
            assertEquals(Arrays.toString(new int[]{0, 0x90, 61, 127}), Arrays.toString(sent.get(0)));
            assertEquals(Arrays.toString(new int[]{0, 0x80, 61, 30}), Arrays.toString(sent.get(1)));
        } finally {
            // Detached even when an assertion fails, so later tests start with no device attached.
            UsbMidiDriver.detachDevice(device);
        }
    }

    @Test
    public void introShowsTheFirstTimeOnly() throws Exception {
        // The intro is looked at once a song id's lookup answers (free play has none): a song
        // opened as the song list opens it.
        Intent intent = new Intent(home, PianoActivityAdmin.class);
        intent.putExtra("currentSongId", "twinkle_twinkle");
        intent.putExtra("keyboardType", KeyboardMode.SIMPLE.toString());

        // Whether the intro was seen is kept beyond one activity instance, so a second open of the
        // same intent skips it.
        PianoActivityAdmin first = open(intent);
        View intro = first.findViewById(R.id.intro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        first.findViewById(R.id.exitIntro).performClick();
        assertEquals(View.GONE, intro.getVisibility());

        assertEquals(View.GONE, open(intent).findViewById(R.id.intro).getVisibility());
    }

    @Test
    public void octaveScrollWithoutFullSizedKeyboardOffersIt() throws Exception {
        PianoActivityAdmin piano = openPiano();
        // The keyboard opens at octave 4.
        assertEquals("Octave 4", text(piano, R.id.currentOctave));
        int octave4 = scrolledTo(piano);

        piano.findViewById(R.id.rightScroll).performClick();
        StandInApp.settle();

        // Without the full_sized_keyboard purchase, right scroll shows this offer instead of
        // moving, so the octave text and scroll position stay unchanged.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Full Sized Keyboard", shadowOf(offer).getTitle().toString());
        assertEquals("Octave 4", text(piano, R.id.currentOctave));
        assertEquals(octave4, scrolledTo(piano));
    }

    @Test
    public void aHiddenKeysNoteWhileThePianoIsPausedIsOnlyReported() throws Exception {
        home.findViewById(R.id.tbPiano).performClick();
        PianoActivityAdmin piano = Robolectric.buildActivity(PianoActivityAdmin.class,
                shadowOf(home).getNextStartedActivity()).setup().pause().get();
        StandInApp.settle();
        Note b7 = new Note();
        b7.setNote("B7");
        List<Boolean> reports = new ArrayList<>();
        Dialog shown = ShadowDialog.getLatestDialog();

        // B7 lies outside the octave shown; while paused, playing it reports true once to the
        // callback and opens no new dialog.
        PianoViewUtils.playNote(piano, b7, reports::add);
        StandInApp.settle();
        assertEquals(List.of(true), reports);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void octaveScrollStaysWithinOneToSeven() throws Exception {
        // Owning full_sized_keyboard unlocks the octave scroll.
        PurchaseCache.getInstance().putPurchase("full_sized_keyboard", new UserPurchase());
        PianoActivityAdmin piano = openPiano();
        View pad = piano.findViewById(R.id.scrollPad);
        // An octave is 7 of the 49 white keys: octave 4 starts 3/7 of the keyboard in.
        int octaveWidth = piano.findViewById(R.id.scrollFrame).getWidth() / 7;
        // Each octave step moves the scroll by one octave width: octave 4 is at 3 widths, octave 5
        // at 4 and octave 3 at 2.
        assertEquals(3 * octaveWidth, scrolledTo(piano));

        piano.findViewById(R.id.rightScroll).performClick();
        StandInApp.settle();
        assertEquals("Octave 5", text(piano, R.id.currentOctave));
        assertEquals(4 * octaveWidth, scrolledTo(piano));
        // Touches at 30%, 30% and 50% of the pad's width take the octave from 5 down to 3.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * .3f);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * .3f);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * .5f);
        StandInApp.settle();
        assertEquals("Octave 3", text(piano, R.id.currentOctave));
        assertEquals(2 * octaveWidth, scrolledTo(piano));
        // Six left clicks from octave 3 would pass below 1, but the octave stops at 1.
        for (int i = 0; i < 6; i++) {
            piano.findViewById(R.id.leftScroll).performClick();
        }
        StandInApp.settle();
        assertEquals("Octave 1", text(piano, R.id.currentOctave));
        // Eight touches at 70% from octave 1 would reach 9, but the octave stops at 7.
        for (int i = 0; i < 8; i++) {
            touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * .7f);
        }
        StandInApp.settle();
        assertEquals("Octave 7", text(piano, R.id.currentOctave));
    }

    @Test
    public void recordButtonOpensTheSongDialogWhenSignedIn() throws Exception {
        PianoActivityAdmin piano = openPiano();
        piano.findViewById(R.id.record).performClick();
        // While signed out, Record only shows this toast.
        assertEquals("You're not Signed In !!", ShadowToast.getTextOfLatestToast());

        // Signs in through the sign-in screen opened over home; the piano already open then lets
        // Record open the song dialog.
        SignInScreen.answer(home, "2001");
        try {
            piano.findViewById(R.id.record).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(dialog.findViewById(R.id.songTitle).isShown());
        } finally {
            // The sign-in state outlives the test: later tests start signed out.
            SignInScreen.signOut();
        }
    }
}
