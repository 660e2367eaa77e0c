// Stand-in for a USB MIDI output device: records the messages sent to it.
package jp.kshoji.driver.midi.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Each message sent is recorded as {cable, status, note, velocity}, the status being 0x90 | channel
 * for note-on and 0x80 | channel for note-off.
 */
public class MidiOutputDevice {
    private final List<int[]> sentMessages = new ArrayList<>();

    public synchronized void sendMidiNoteOn(int cable, int channel, int note, int velocity) {
        sentMessages.add(new int[]{cable, 0x90 | channel, note, velocity});
    }

    public synchronized void sendMidiNoteOff(int cable, int channel, int note, int velocity) {
        sentMessages.add(new int[]{cable, 0x80 | channel, note, velocity});
    }

    // For tests: the messages sent so far, oldest first.
    public synchronized List<int[]> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }
}
