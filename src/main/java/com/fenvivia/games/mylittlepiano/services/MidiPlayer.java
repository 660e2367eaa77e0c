/*
 * Plays piano notes on a USB MIDI output device. open installs a driver whose callbacks keep the
 * attached device and ready flag. playNote does nothing until a device is attached, then turns a
 * note name into a MIDI number and sends note-on for down events and note-off for up events.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.content.Context;

import com.fenvivia.games.mylittlepiano.models.Note;

import java.util.HashMap;
import java.util.Map;

import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

public class MidiPlayer {
    private static final MidiPlayer instance = new MidiPlayer();
    private UsbMidiDriver midiDriver;
    private MidiOutputDevice outputDevice;
    private String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * Filled once in the constructor; noteToMidi looks up the part of a note name before its
     * octave digit.
     */
    private Map<String, Integer> noteOffsets = new HashMap<>();
    private boolean ready = false;
    private boolean active = false;

    private MidiPlayer() {
        // Offsets within the octave: C is 0, C# is 1, ... B is 11.
        for (int i = 0; i < noteNames.length; i++) {
            noteOffsets.put(noteNames[i], i);
        }
    }

    /**
     * Opens the USB MIDI driver, closing any earlier one. Its attach and detach callbacks set the
     * output device and ready.
     */
    public void open(Context context) {
        close();
        midiDriver = new UsbMidiDriver(context) {
            @Override
            public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {
                outputDevice = midiOutputDevice;
                ready = true;
            }

            @Override
            public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {
                outputDevice = null;
                ready = false;
            }
        };
        midiDriver.open();
    }

    // Converts a note name ending in its octave digit to a MIDI note number, or -1 if unknown
    private int noteToMidi(String name) {
        int note = -1;

        try {
            // Only the last character is the octave, so octaves 0 to 9 are supported. Example: C#4
            // gives octave 4 + 1 = 5 and offset 1, so 1 + 5 * 12 = 61; A4 gives 9 + 60 = 69.
            int octave = Integer.valueOf(name.substring(name.length() - 1)) + 1;
            // A name missing from the table, such as a flat, gives null, which fails on unboxing
            // and lands in the catch as -1.
            note = noteOffsets.get(name.substring(0, name.length() - 1));

            note += octave * 12;
        } catch (Exception e) {
            return note;
        }

        return note;
    }

    public static MidiPlayer getInstance() {
        return instance;
    }

    public void playNote(Note note) {
        if (!isReady()) {
            return;
        }

        int midiNote = noteToMidi(note.getNote());

        // midiNote > 0 drops the -1 returned for an unknown name.
        if (getOutputDevice() != null & midiNote > 0) {
            switch (note.getEvent()) {
                case DOWN:
                    // Cable 0, channel 0, full velocity 127; the note-off below uses release
                    // velocity 30.
                    getOutputDevice().sendMidiNoteOn(0, 0, midiNote, 127);
                    break;
                case UP:
                    getOutputDevice().sendMidiNoteOff(0, 0, midiNote, 30);
                    break;
            }
        }
    }

    public MidiOutputDevice getOutputDevice() {
        return outputDevice;
    }

    public void close() {
        if (midiDriver != null) {
            midiDriver.close();
        }

        // Cleared so a repeated close, as open performs first, does nothing.
        midiDriver = null;
    }

    public boolean isReady() {
        return ready;
    }
}
