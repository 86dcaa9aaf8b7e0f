package com.lorsarix.yousiciannative;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Java side of the Juce audio and MIDI support. AndroidAudioManager creates it on the main thread;
 * the latest one made is what getInstance returns.
 */
public class JuceJavaFunctionalityProvider {
    private static JuceJavaFunctionalityProvider instance;

    private final Context context;
    private final MidiDeviceManager midiDeviceManager = new MidiDeviceManager();

    public JuceJavaFunctionalityProvider(Context context) {
        this.context = context;
        instance = this;
    }

    public static JuceJavaFunctionalityProvider getInstance() {
        return instance;
    }

    /**
     * Android's own MIDI (android.media.midi) exists from API 23, on devices with the MIDI feature.
     */
    public boolean isAndroidMidiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI);
    }

    /**
     * The fallback driver serves MIDI exactly where Android MIDI is not supported.
     */
    public boolean isMidiFallbackDriverEnabled() {
        return !isAndroidMidiSupported();
    }

    public MidiDeviceManager getAndroidMidiDeviceManager() {
        return midiDeviceManager;
    }

    /**
     * Tells the native side that the list of MIDI devices changed.
     */
    public static native void midiDevicesChanged();

    /**
     * An opened Android MIDI device and the Bluetooth address it was opened from.
     */
    public static class PhysicalMidiDevice {
        private final MidiDevice midiDevice;
        private final MidiManager midiManager;
        private final String bluetoothAddress;

        public PhysicalMidiDevice(MidiDevice midiDevice, MidiManager midiManager, String bluetoothAddress) {
            this.midiDevice = midiDevice;
            this.midiManager = midiManager;
            this.bluetoothAddress = bluetoothAddress;
        }
    }

    /**
     * Keeps the physical MIDI devices that were opened.
     */
    public static class MidiDeviceManager {
        private final List<PhysicalMidiDevice> physicalMidiDevices = new ArrayList<>();

        public synchronized void addDeviceToList(PhysicalMidiDevice device) {
            physicalMidiDevices.add(device);
        }
    }
}
