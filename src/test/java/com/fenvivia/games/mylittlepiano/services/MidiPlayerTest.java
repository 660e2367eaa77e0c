/*
 * Plays four note names through the player from MidiPlayer.getInstance into a MidiOutputDevice
 * registered with UsbMidiDriver, then checks index 2 of every message the device recorded. Only
 * one message may arrive, carrying 61, which is C#4's MIDI number when C4 is 60. The other three
 * names must send nothing.
 */
package com.fenvivia.games.mylittlepiano.services;

import static org.junit.Assert.assertEquals;

import com.fenvivia.games.mylittlepiano.models.KeyboardEvent;
import com.fenvivia.games.mylittlepiano.models.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

@RunWith(RobolectricTestRunner.class)
public class MidiPlayerTest {

    private static Note down(String name) {
        Note note = new Note();
        note.setNote(name);
        note.setEvent(KeyboardEvent.DOWN);
        return note;
    }

    @Test
    public void noteNamesGiveMidiNumbersAndUnknownNamesSendNothing() {
        MidiPlayer player = MidiPlayer.getInstance();
        player.open(RuntimeEnvironment.getApplication());
        MidiOutputDevice device = new MidiOutputDevice();
        UsbMidiDriver.attachDevice(device);
        try {
            // "C#4" is the one name expected to sound; "H4", "Bb4" and the octave-less "A" are
            // expected to be dropped.
            for (String name : new String[]{"C#4", "H4", "Bb4", "A"}) {
                player.playNote(down(name));
            }
            List<Integer> numbers = new ArrayList<>();
            // Index 2 of each sent int array is read as the note number.
            for (int[] message : device.getSentMessages()) {
                numbers.add(message[2]);
            }
            assertEquals(List.of(61), numbers);
        } finally {
            UsbMidiDriver.detachDevice(device);
            player.close();
        }
    }
}
