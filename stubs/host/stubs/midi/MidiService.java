/*
 * Stand-in for Android's MIDI service and the Bluetooth MIDI keyboard behind it (see the README):
 * Robolectric publishes no MIDI service. It opens a Bluetooth device as a MIDI device server of
 * TYPE_BLUETOOTH carrying the device's name and address, and answers a null device with no server,
 * as when opening fails.
 */
package stubs.midi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

public class MidiService extends IMidiManager.Default {
    private int nextDeviceId = 1;

    /** Publishes the service; call it before anything asks for Context.MIDI_SERVICE. */
    public static void publish() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, new MidiService());
    }

    @Override
    public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        if (device == null) {
            callback.onDeviceOpened(null, null);
            return;
        }
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, device.getName());
        properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, device);
        final MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, nextDeviceId++, 1, 1,
            new String[]{null}, new String[]{null}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        callback.onDeviceOpened(new IMidiDeviceServer.Default() {
            @Override
            public MidiDeviceInfo getDeviceInfo() {
                return info;
            }
        }, new Binder());
    }
}
