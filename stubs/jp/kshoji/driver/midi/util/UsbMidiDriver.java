// Stand-in for the USB MIDI driver: tells its subclass when a MIDI output device is plugged in or out.
package jp.kshoji.driver.midi.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

/**
 * There is no USB bus here: tests plug devices in and out with attachDevice and detachDevice. An open
 * driver hears of every device plugged in, including those already plugged in when it opens; close
 * detaches them from it.
 */
public abstract class UsbMidiDriver {
    private static final List<MidiOutputDevice> pluggedDevices = new ArrayList<>();
    private static final List<UsbMidiDriver> openDrivers = new ArrayList<>();

    public UsbMidiDriver(Context context) {
    }

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice device);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice device);

    public void open() {
        openDrivers.add(this);
        for (MidiOutputDevice device : new ArrayList<>(pluggedDevices)) {
            onMidiOutputDeviceAttached(device);
        }
    }

    public void close() {
        if (openDrivers.remove(this)) {
            for (MidiOutputDevice device : new ArrayList<>(pluggedDevices)) {
                onMidiOutputDeviceDetached(device);
            }
        }
    }

    // For tests: plugs a device in, telling every open driver.
    public static void attachDevice(MidiOutputDevice device) {
        pluggedDevices.add(device);
        for (UsbMidiDriver driver : new ArrayList<>(openDrivers)) {
            driver.onMidiOutputDeviceAttached(device);
        }
    }

    // For tests: unplugs a device, telling every open driver.
    public static void detachDevice(MidiOutputDevice device) {
        if (pluggedDevices.remove(device)) {
            for (UsbMidiDriver driver : new ArrayList<>(openDrivers)) {
                driver.onMidiOutputDeviceDetached(device);
            }
        }
    }
}
