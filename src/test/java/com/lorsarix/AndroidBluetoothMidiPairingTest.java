/*
 * Checks AndroidBluetoothMidiPairing: which devices it reports from a BLE scan, whether it can
 * open and register one, and how it fails. setUpHost turns on the MIDI and BLE features and the
 * adapter, and builds an AndroidAudioManager first so that
 * JuceJavaFunctionalityProvider.getInstance is set, because opened devices end up in that
 * provider's MidiDeviceManager. The tests then drive the scanner's callback by hand with built
 * scan results and read the device list by reflection.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lorsarix.yousiciannative.JuceJavaFunctionalityProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.midi.MidiService;
import stubs.nativeengine.NativeEngine;

/** Bluetooth MIDI devices are found, lost, opened and registered with the engine. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothMidiPairingTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Each listener call is recorded as text, so a test can compare the whole sequence of events
     * at once.
     */
    private final List<String> events = new ArrayList<>();
    private final AndroidBluetoothMidiPairing.ScanResultListener scanListener = new AndroidBluetoothMidiPairing.ScanResultListener() {
        @Override
        public void onDeviceFound(String address, String deviceName) {
            events.add("found " + address + " " + deviceName);
        }

        @Override
        public void onDeviceLost(String address) {
            events.add("lost " + address);
        }

        @Override
        public void onScanFailed() {
            events.add("failed");
        }
    };
    private AndroidBluetoothMidiPairing pairing;

    @Before
    public void setUpHost() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        AndroidAudioManagerTest.buildOnWorkerThread(app);
        // Resetting after the build keeps the engine counts from building the manager out of the
        // tests' checks.
        NativeEngine.reset();
        MidiService.publish();
        pairing = new AndroidBluetoothMidiPairing(app);
    }

    /** A scan result for the device, advertising the name when one is given. */
    private ScanResult result(String address, String name) {
        // With no name the record stays empty, so the device advertises nothing but its address.
        byte[] record = new byte[0];
        if (name != null) {
            // The record holds one advertising structure: a length byte counting the type byte and
            // the name, the type byte for a name, then the name's bytes. For "Keys" that is 6
            // bytes with a length of 5.
            record = new byte[name.length() + 2];
            record[0] = (byte) (name.length() + 1);
            record[1] = 0x09;
            System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    private ScanCallback startScan() {
        pairing.startScan(scanListener);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Exactly one callback must be registered; it is returned so the test can feed it results
        // directly.
        assertEquals(1, scanner.getScanCallbacks().size());
        return scanner.getScanCallbacks().iterator().next();
    }

    private List<?> pairedDevices() {
        Object manager = JuceJavaFunctionalityProvider.getInstance().getAndroidMidiDeviceManager();
        return ReflectionHelpers.getField(manager, "physicalMidiDevices");
    }

    private boolean pair(String address) {
        // The outcome list also shows that the callback ran exactly once, and that it ran before
        // pair returned.
        List<Boolean> outcome = new ArrayList<>();
        pairing.pair(address, outcome::add);
        assertEquals(1, outcome.size());
        return outcome.get(0);
    }

    @Test
    public void findsPairsAndRegistersADevice() {
        assertTrue(AndroidBluetoothMidiPairing.isPairingSupported(app));
        ScanCallback callback = startScan();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result(ADDRESS, "Keys"));
        // The advertised name is passed on together with the address.
        assertEquals(List.of("found " + ADDRESS + " Keys"), events);

        assertTrue(pair(ADDRESS));
        assertEquals(1, pairedDevices().size());
        assertEquals(ADDRESS, ReflectionHelpers.getField(pairedDevices().get(0), "bluetoothAddress"));
        // Opening the device must tell the native side once that the device list changed.
        assertEquals(1, NativeEngine.midiDevicesChangedCount);

        pairing.stopScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void needsMidiAndBluetoothLe() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Pairing needs both features, so turning off either one alone makes it unsupported.
        assertFalse(AndroidBluetoothMidiPairing.isPairingSupported(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, false);
        assertFalse(AndroidBluetoothMidiPairing.isPairingSupported(app));
    }

    @Test
    public void forgetsLostAndUnknownDevices() {
        ScanCallback callback = startScan();
        // A result with no advertised name is reported under a fallback name.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result(ADDRESS, null));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, result(ADDRESS, null));
        // A match arriving after the loss adds no event, and the scan failure reaches the listener
        // as onScanFailed.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(ADDRESS, null));
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(List.of("found " + ADDRESS + " MIDI Keyboard", "lost " + ADDRESS, "failed"), events);

        // A lost address and one never seen both fail to pair, leave the device list empty and
        // send no change to the engine.
        assertFalse(pair(ADDRESS));
        assertFalse(pair("66:77:88:99:AA:BB"));
        assertTrue(pairedDevices().isEmpty());
        assertEquals(0, NativeEngine.midiDevicesChangedCount);
    }

    @Test
    public void reportsFailureAtOnceWithoutAScanner() {
        // With the adapter off and BLE scanning not always available there is no scanner, so the
        // failure must come at once from startScan itself.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        pairing.startScan(scanListener);
        assertEquals(List.of("failed"), events);
    }
}
