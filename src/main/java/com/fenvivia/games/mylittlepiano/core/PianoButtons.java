/*
 * Binds an activity's on-screen piano keys to note names so other code can fetch a key's Button by
 * a string such as "F#4". init stores the activity and runs bindButtons, which looks up 84 key
 * views spanning octaves 1 to 7 and records each one in the name map and in either the white-key
 * or the black-key list, in keyboard order. All state is static, so one activity's keys are shared
 * process-wide. clearButtons empties everything and must run before init is called again, because
 * the lists append while the map only replaces.
 */
package com.fenvivia.games.mylittlepiano.core;

import android.app.Activity;
import android.widget.Button;

import com.fenvivia.games.mylittlepiano.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PianoButtons {

    /**
     * Activity whose view hierarchy bindButtons searches; init sets it before binding, and it
     * stays referenced until the next init.
     */
    private static Activity activity;

    /* Maps note names (ex. "C3", "C#3") to the key buttons.
     * White and black keys are also kept in separate lists. */
    private static final Map<String, Button> buttonsByName = new HashMap<>();
    /**
     * Filled in ascending pitch order, seven per octave, so after one init index 0 is C1, index 7
     * is C2 and the last index, 48, is B7; a white key's index is 7 times (octave minus 1) plus
     * its place among C D E F G A B, e.g. E4 is 7*3+2 = 23.
     */
    private static final List<Button> whiteButtons = new ArrayList<>();
    /**
     * Filled in ascending pitch order, five per octave, so index 0 is C#1, index 5 is C#2 and
     * index 34 is A#7; a black key's index is 5 times (octave minus 1) plus its place among C#,
     * D#, F#, G#, A#, e.g. G#3 is 5*2+3 = 13.
     */
    private static final List<Button> blackButtons = new ArrayList<>();

    /**
     * Exact-match lookup on the names bindButtons stored: sharps use '#' followed by an octave
     * digit 1 to 7, so "C#3" finds a key while "Db3", "c3" or "C8" return null, as does any name
     * whose view was missing from the layout.
     */
    public static Button getButton(String note) {
        return buttonsByName.get(note);
    }

    /**
     * Required before rebinding: a second init without it overwrites the 84 map entries but
     * doubles both lists, to 98 white and 70 black entries.
     */
    public static void clearButtons() {
        buttonsByName.clear();
        whiteButtons.clear();
        blackButtons.clear();
    }

    /**
     * The activity's content view must already be set, since bindButtons finds every key by view
     * id within it.
     */
    public static void init(Activity context) {
        activity = context;
        bindButtons();
    }

    /**
     * Each key is looked up twice by the same id, once for the map and once for its colour list;
     * findViewById returns null for an id absent from the current layout, and that null is stored
     * in both places rather than skipped. Black keys are named with '#', but their ids use an
     * underscore and S, so "C#1" maps to button_CS1.
     */
    private static void bindButtons() {
        // Octave 1 opens both lists: its white keys take indices 0 to 6 and its black keys 0 to 4.
        buttonsByName.put("C1",activity.findViewById(R.id.buttonC1));
        whiteButtons.add(activity.findViewById(R.id.buttonC1));
        buttonsByName.put("C#1",activity.findViewById(R.id.button_CS1));
        blackButtons.add(activity.findViewById(R.id.button_CS1));
        buttonsByName.put("D1",activity.findViewById(R.id.buttonD1));
        whiteButtons.add(activity.findViewById(R.id.buttonD1));
        buttonsByName.put("D#1",activity.findViewById(R.id.button_DS1));
        blackButtons.add(activity.findViewById(R.id.button_DS1));
        buttonsByName.put("E1",activity.findViewById(R.id.buttonE1));
        whiteButtons.add(activity.findViewById(R.id.buttonE1));
        buttonsByName.put("F1",activity.findViewById(R.id.buttonF1));
        whiteButtons.add(activity.findViewById(R.id.buttonF1));

        // Second half of octave 1: F#1 lands at black index 2 and G1 at white index 4.
        buttonsByName.put("F#1",activity.findViewById(R.id.button_FS1));
        blackButtons.add(activity.findViewById(R.id.button_FS1));
        buttonsByName.put("G1",activity.findViewById(R.id.buttonG1));
        whiteButtons.add(activity.findViewById(R.id.buttonG1));
        buttonsByName.put("G#1",activity.findViewById(R.id.button_GS1));
        blackButtons.add(activity.findViewById(R.id.button_GS1));
        buttonsByName.put("A1",activity.findViewById(R.id.buttonA1));
        whiteButtons.add(activity.findViewById(R.id.buttonA1));
        buttonsByName.put("A#1",activity.findViewById(R.id.button_AS1));
        blackButtons.add(activity.findViewById(R.id.button_AS1));
        buttonsByName.put("B1",activity.findViewById(R.id.buttonB1));
        whiteButtons.add(activity.findViewById(R.id.buttonB1));

        // Octave 2 continues both lists where octave 1 ended: C2 is white index 7, C#2 black index
        // 5 and E2 white index 9.
        buttonsByName.put("C2",activity.findViewById(R.id.buttonC2));
        whiteButtons.add(activity.findViewById(R.id.buttonC2));
        buttonsByName.put("C#2",activity.findViewById(R.id.button_CS2));
        blackButtons.add(activity.findViewById(R.id.button_CS2));
        buttonsByName.put("D2",activity.findViewById(R.id.buttonD2));
        whiteButtons.add(activity.findViewById(R.id.buttonD2));
        buttonsByName.put("D#2",activity.findViewById(R.id.button_DS2));
        blackButtons.add(activity.findViewById(R.id.button_DS2));
        buttonsByName.put("E2",activity.findViewById(R.id.buttonE2));
        whiteButtons.add(activity.findViewById(R.id.buttonE2));
        buttonsByName.put("F2",activity.findViewById(R.id.buttonF2));
        whiteButtons.add(activity.findViewById(R.id.buttonF2));


        // F#2 through B2 close octave 2, so after this block the white list holds 14 buttons and
        // the black list 10.
        buttonsByName.put("F#2",activity.findViewById(R.id.button_FS2));
        blackButtons.add(activity.findViewById(R.id.button_FS2));
        buttonsByName.put("G2",activity.findViewById(R.id.buttonG2));
        whiteButtons.add(activity.findViewById(R.id.buttonG2));
        buttonsByName.put("G#2",activity.findViewById(R.id.button_GS2));
        blackButtons.add(activity.findViewById(R.id.button_GS2));
        buttonsByName.put("A2",activity.findViewById(R.id.buttonA2));
        whiteButtons.add(activity.findViewById(R.id.buttonA2));
        buttonsByName.put("A#2",activity.findViewById(R.id.button_AS2));
        blackButtons.add(activity.findViewById(R.id.button_AS2));
        buttonsByName.put("B2",activity.findViewById(R.id.buttonB2));
        whiteButtons.add(activity.findViewById(R.id.buttonB2));

        // Octave 3 in one run: white indices 14 to 20, black indices 10 to 14; D#3, for example,
        // is black index 11.
        buttonsByName.put("C3",activity.findViewById(R.id.buttonC3));
        whiteButtons.add(activity.findViewById(R.id.buttonC3));
        buttonsByName.put("C#3",activity.findViewById(R.id.button_CS3));
        blackButtons.add(activity.findViewById(R.id.button_CS3));
        buttonsByName.put("D3",activity.findViewById(R.id.buttonD3));
        whiteButtons.add(activity.findViewById(R.id.buttonD3));
        buttonsByName.put("D#3",activity.findViewById(R.id.button_DS3));
        blackButtons.add(activity.findViewById(R.id.button_DS3));
        buttonsByName.put("E3",activity.findViewById(R.id.buttonE3));
        whiteButtons.add(activity.findViewById(R.id.buttonE3));
        buttonsByName.put("F3",activity.findViewById(R.id.buttonF3));
        whiteButtons.add(activity.findViewById(R.id.buttonF3));
        buttonsByName.put("F#3",activity.findViewById(R.id.button_FS3));
        blackButtons.add(activity.findViewById(R.id.button_FS3));
        buttonsByName.put("G3",activity.findViewById(R.id.buttonG3));
        whiteButtons.add(activity.findViewById(R.id.buttonG3));
        buttonsByName.put("G#3",activity.findViewById(R.id.button_GS3));
        blackButtons.add(activity.findViewById(R.id.button_GS3));
        buttonsByName.put("A3",activity.findViewById(R.id.buttonA3));
        whiteButtons.add(activity.findViewById(R.id.buttonA3));
        buttonsByName.put("A#3",activity.findViewById(R.id.button_AS3));
        blackButtons.add(activity.findViewById(R.id.button_AS3));
        buttonsByName.put("B3",activity.findViewById(R.id.buttonB3));
        whiteButtons.add(activity.findViewById(R.id.buttonB3));

        // Octave 4: white indices 21 to 27 and black 15 to 19; A4 sits at white index 26, which is
        // 7*3+5.
        buttonsByName.put("C4",activity.findViewById(R.id.buttonC4));
        whiteButtons.add(activity.findViewById(R.id.buttonC4));
        buttonsByName.put("C#4",activity.findViewById(R.id.button_CS4));
        blackButtons.add(activity.findViewById(R.id.button_CS4));
        buttonsByName.put("D4",activity.findViewById(R.id.buttonD4));
        whiteButtons.add(activity.findViewById(R.id.buttonD4));
        buttonsByName.put("D#4",activity.findViewById(R.id.button_DS4));
        blackButtons.add(activity.findViewById(R.id.button_DS4));
        buttonsByName.put("E4",activity.findViewById(R.id.buttonE4));
        whiteButtons.add(activity.findViewById(R.id.buttonE4));
        buttonsByName.put("F4",activity.findViewById(R.id.buttonF4));
        whiteButtons.add(activity.findViewById(R.id.buttonF4));
        buttonsByName.put("F#4",activity.findViewById(R.id.button_FS4));
        blackButtons.add(activity.findViewById(R.id.button_FS4));
        buttonsByName.put("G4",activity.findViewById(R.id.buttonG4));
        whiteButtons.add(activity.findViewById(R.id.buttonG4));
        buttonsByName.put("G#4",activity.findViewById(R.id.button_GS4));
        blackButtons.add(activity.findViewById(R.id.button_GS4));
        buttonsByName.put("A4",activity.findViewById(R.id.buttonA4));
        whiteButtons.add(activity.findViewById(R.id.buttonA4));
        buttonsByName.put("A#4",activity.findViewById(R.id.button_AS4));
        blackButtons.add(activity.findViewById(R.id.button_AS4));
        buttonsByName.put("B4",activity.findViewById(R.id.buttonB4));
        whiteButtons.add(activity.findViewById(R.id.buttonB4));

        // Octave 5: white indices 28 to 34, black 20 to 24; once B5 is added the map holds 60
        // entries.
        buttonsByName.put("C5",activity.findViewById(R.id.buttonC5));
        whiteButtons.add(activity.findViewById(R.id.buttonC5));
        buttonsByName.put("C#5",activity.findViewById(R.id.button_CS5));
        blackButtons.add(activity.findViewById(R.id.button_CS5));
        buttonsByName.put("D5",activity.findViewById(R.id.buttonD5));
        whiteButtons.add(activity.findViewById(R.id.buttonD5));
        buttonsByName.put("D#5",activity.findViewById(R.id.button_DS5));
        blackButtons.add(activity.findViewById(R.id.button_DS5));
        buttonsByName.put("E5",activity.findViewById(R.id.buttonE5));
        whiteButtons.add(activity.findViewById(R.id.buttonE5));
        buttonsByName.put("F5",activity.findViewById(R.id.buttonF5));
        whiteButtons.add(activity.findViewById(R.id.buttonF5));
        buttonsByName.put("F#5",activity.findViewById(R.id.button_FS5));
        blackButtons.add(activity.findViewById(R.id.button_FS5));
        buttonsByName.put("G5",activity.findViewById(R.id.buttonG5));
        whiteButtons.add(activity.findViewById(R.id.buttonG5));
        buttonsByName.put("G#5",activity.findViewById(R.id.button_GS5));
        blackButtons.add(activity.findViewById(R.id.button_GS5));
        buttonsByName.put("A5",activity.findViewById(R.id.buttonA5));
        whiteButtons.add(activity.findViewById(R.id.buttonA5));
        buttonsByName.put("A#5",activity.findViewById(R.id.button_AS5));
        blackButtons.add(activity.findViewById(R.id.button_AS5));
        buttonsByName.put("B5",activity.findViewById(R.id.buttonB5));
        whiteButtons.add(activity.findViewById(R.id.buttonB5));

        // Octave 6: white indices 35 to 41, black 25 to 29; F#6 is black index 27.
        buttonsByName.put("C6",activity.findViewById(R.id.buttonC6));
        whiteButtons.add(activity.findViewById(R.id.buttonC6));
        buttonsByName.put("C#6",activity.findViewById(R.id.button_CS6));
        blackButtons.add(activity.findViewById(R.id.button_CS6));
        buttonsByName.put("D6",activity.findViewById(R.id.buttonD6));
        whiteButtons.add(activity.findViewById(R.id.buttonD6));
        buttonsByName.put("D#6",activity.findViewById(R.id.button_DS6));
        blackButtons.add(activity.findViewById(R.id.button_DS6));
        buttonsByName.put("E6",activity.findViewById(R.id.buttonE6));
        whiteButtons.add(activity.findViewById(R.id.buttonE6));
        buttonsByName.put("F6",activity.findViewById(R.id.buttonF6));
        whiteButtons.add(activity.findViewById(R.id.buttonF6));
        buttonsByName.put("F#6",activity.findViewById(R.id.button_FS6));
        blackButtons.add(activity.findViewById(R.id.button_FS6));
        buttonsByName.put("G6",activity.findViewById(R.id.buttonG6));
        whiteButtons.add(activity.findViewById(R.id.buttonG6));
        buttonsByName.put("G#6",activity.findViewById(R.id.button_GS6));
        blackButtons.add(activity.findViewById(R.id.button_GS6));
        buttonsByName.put("A6",activity.findViewById(R.id.buttonA6));
        whiteButtons.add(activity.findViewById(R.id.buttonA6));
        buttonsByName.put("A#6",activity.findViewById(R.id.button_AS6));
        blackButtons.add(activity.findViewById(R.id.button_AS6));
        buttonsByName.put("B6",activity.findViewById(R.id.buttonB6));
        whiteButtons.add(activity.findViewById(R.id.buttonB6));

        // Octave 7, the highest bound, starts at white index 42 and black index 30.
        buttonsByName.put("C7", activity.findViewById(R.id.buttonC7));
        whiteButtons.add(activity.findViewById(R.id.buttonC7));
        buttonsByName.put("C#7", activity.findViewById(R.id.button_CS7));
        blackButtons.add(activity.findViewById(R.id.button_CS7));
        buttonsByName.put("D7", activity.findViewById(R.id.buttonD7));
        whiteButtons.add(activity.findViewById(R.id.buttonD7));
        buttonsByName.put("D#7", activity.findViewById(R.id.button_DS7));
        blackButtons.add(activity.findViewById(R.id.button_DS7));
        buttonsByName.put("E7", activity.findViewById(R.id.buttonE7));
        whiteButtons.add(activity.findViewById(R.id.buttonE7));
        buttonsByName.put("F7", activity.findViewById(R.id.buttonF7));
        whiteButtons.add(activity.findViewById(R.id.buttonF7));

        // Remaining octave 7 keys: F#7 is black index 32, and A#7, the last black key, is index
        // 34.
        buttonsByName.put("F#7", activity.findViewById(R.id.button_FS7));
        blackButtons.add(activity.findViewById(R.id.button_FS7));
        buttonsByName.put("G7", activity.findViewById(R.id.buttonG7));
        whiteButtons.add(activity.findViewById(R.id.buttonG7));
        buttonsByName.put("G#7", activity.findViewById(R.id.button_GS7));
        blackButtons.add(activity.findViewById(R.id.button_GS7));
        buttonsByName.put("A7", activity.findViewById(R.id.buttonA7));
        whiteButtons.add(activity.findViewById(R.id.buttonA7));
        buttonsByName.put("A#7", activity.findViewById(R.id.button_AS7));
        blackButtons.add(activity.findViewById(R.id.button_AS7));
        // B7 is the last key added, at white index 48; no name above B7 or below C1 is in the map.
        buttonsByName.put("B7", activity.findViewById(R.id.buttonB7));
        whiteButtons.add(activity.findViewById(R.id.buttonB7));
    }

}
