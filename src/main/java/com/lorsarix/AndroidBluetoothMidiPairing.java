/*
 * Discovers Bluetooth LE peripherals that advertise the MIDI service and opens a chosen one as an
 * Android MIDI device. A caller first checks isPairingSupported. startScan then reports found and
 * lost devices through a ScanResultListener and records each found BluetoothDevice by address in
 * foundDevices. pair looks an address up in that map, so it works only for a device reported found
 * and not yet lost. When the device opens, MidiConnectListener registers it with the native
 * provider's device manager and reports the outcome. stopScan ends the scan using the same
 * callback object that startScan registered.
 */
package com.lorsarix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.lorsarix.yousiciannative.JuceJavaFunctionalityProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bluetooth MIDI pairing helper class.
 */
public class AndroidBluetoothMidiPairing {

  private static final String tag = "AndroidBluetoothMidi";

  // BLE MIDI service UUID
  private static final String midiUUID = "03B80E5A-EDE8-4B33-A751-6CE34EC4C700";

  // Manufacturers on which Bluetooth MIDI pairing is not offered.
  private static boolean isDeviceBlacklisted() {
    // Compares the build's manufacturer string, ignoring case, against one fixed name.
    return Build.MANUFACTURER.equalsIgnoreCase("Huawei");
  }

  public static boolean isPairingSupported(Context ctx) {

    PackageManager pm = ctx.getPackageManager();
    JuceJavaFunctionalityProvider juceProvider = JuceJavaFunctionalityProvider.getInstance();

    // All four conditions must hold: the fallback MIDI driver is off, the native provider supports
    // Android MIDI, the manufacturer is not excluded, and the system reports the Bluetooth LE
    // feature.
    return !juceProvider.isMidiFallbackDriverEnabled()
        && juceProvider.isAndroidMidiSupported()
        && !AndroidBluetoothMidiPairing.isDeviceBlacklisted()
        && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  /**
   * Callbacks from a running scan; onDeviceFound receives the device address first and then a
   * display name, and that address is the key pair expects.
   */
  public interface ScanResultListener {
    /** Invoked on Bluetooth LE device scan finding a device. */
    void onDeviceFound(String address, String deviceName);

    /** Invoked when a previously found device is lost. */
    void onDeviceLost(String address);

    /** Invoked on Bluetooth LE scan failure. */
    void onScanFailed();
  }

  public interface PairingResultListener {
    /** Invoked when pairing was completed. */
    void onPairingCompleted(boolean success);
  }

  private final BluetoothManager btManager;
  private final MidiManager midiManager;

  public AndroidBluetoothMidiPairing(Context ctx) {
    btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    midiManager = (MidiManager) ctx.getSystemService(Context.MIDI_SERVICE);
  }

  /**
   * Callback of the scan in progress; stopScan needs this same instance to stop the scan, and it
   * is null before any scan and after stopScan.
   */
  private MidiScanCallback callback;

  /** Start scanning for Bluetooth LE MIDI peripherals. */
  public void startScan(ScanResultListener listener) {
    Log.i(tag, "startScan");
    // Entries from an earlier scan are dropped, so only devices found by this scan can be paired.
    foundDevices.clear();

    callback = new MidiScanCallback(listener);

    List<ScanFilter> filters = new ArrayList<ScanFilter>();
    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(midiUUID)).build());
    // FIRST_MATCH combined with MATCH_LOST delivers one result when a device first matches and
    // another when it stops being seen, which MidiScanCallback maps to found and lost.
    ScanSettings scanSettings = new ScanSettings.Builder()
        .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH| ScanSettings.CALLBACK_TYPE_MATCH_LOST)
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
        .build();
    BluetoothLeScanner scanner = getScanner();
    if (scanner != null) {
      scanner.startScan(filters, scanSettings, callback);
    } else {
      // Without a scanner the failure is reported synchronously, before startScan returns.
      listener.onScanFailed();
    }
  }

  /**
   * Devices currently found, keyed by Bluetooth address; written by the scan callback and read by
   * pair.
   */
  private final Map<String,BluetoothDevice> foundDevices = new HashMap<>();
  private BluetoothLeScanner btScanner;

  /**
   * Fetches the adapter's LE scanner on first use and caches it; a null result is not cached, so
   * later calls try again.
   */
  BluetoothLeScanner getScanner() {
    if (btScanner == null) {
      btScanner = btManager.getAdapter().getBluetoothLeScanner();
    }
    return btScanner;
  }

  /** Stop scanning. */
  void stopScan() {
    BluetoothLeScanner scanner = getScanner();
    if (callback != null && scanner != null) {
      Log.i(tag, "stopScan");
      scanner.stopScan(callback);
    }
    // Cleared even when no scan was stopped, so a second stopScan does nothing.
    callback = null;
  }

  /** Pair to the Bluetooth LE peripheral and add it to the managed MidiDevices. */
  void pair(String address, PairingResultListener listener) {
    // The address must come from an onDeviceFound report of the current scan, otherwise this
    // lookup yields null.
    BluetoothDevice device = foundDevices.get(address);
    MidiConnectListener midiConnectListener =  new MidiConnectListener(listener, address);
    // The outcome arrives later in MidiConnectListener.onDeviceOpened; no Handler is given for
    // delivering it.
    midiManager.openBluetoothDevice(device, midiConnectListener, null);
  }

  private class MidiScanCallback extends ScanCallback {

    private final ScanResultListener managedListener;

    MidiScanCallback(ScanResultListener listener) {
      super();
      this.managedListener = listener;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      Log.i(tag, "onBatchScanResults");
    }

    @Override
    public void onScanFailed(int errorCode)  {
      Log.w(tag, "onScanFailed " + errorCode);
      managedListener.onScanFailed();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)  {
      Log.i(tag, "onScanResult: " + callbackType);

      BluetoothDevice device = result.getDevice();

      // Any other callback type is ignored.
      switch (callbackType) {
        case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
          Log.i(tag, "device: name=" + device.getName() + " address=" + device.getAddress());
          foundDevices.remove(device.getAddress());
          managedListener.onDeviceLost(device.getAddress());
          break;
        case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
          Log.i(tag, "device: name=" + device.getName() + " address=" + device.getAddress());
          // Prefers the name advertised in the scan record and falls back to a fixed label when
          // none is present.
          String deviceName = result.getScanRecord().getDeviceName();
          if (deviceName == null) {
            deviceName = "MIDI Keyboard";
          }
          // Stored before the listener is notified, so a pair call made from inside onDeviceFound
          // already finds the device.
          foundDevices.put(device.getAddress(), device);
          managedListener.onDeviceFound(device.getAddress(), deviceName);
          break;
      }
    }
  }

  private class MidiConnectListener implements MidiManager.OnDeviceOpenedListener {

    private final PairingResultListener managedListener;
    private final String bluetoothAddress;


    public MidiConnectListener(PairingResultListener listener, String bluetoothAddress) {
      super();
      this.managedListener = listener;
      this.bluetoothAddress = bluetoothAddress;
    }

    @Override
    public void onDeviceOpened(MidiDevice midiDevice) {
      Log.i(tag, "onDeviceOpened: " + midiDevice);
      // A null device means opening failed; in that case nothing is registered and the listener
      // gets false.
      if (midiDevice != null) {
        JuceJavaFunctionalityProvider.PhysicalMidiDevice managedMidiDevice =
            new JuceJavaFunctionalityProvider.PhysicalMidiDevice(midiDevice, midiManager, bluetoothAddress);
        JuceJavaFunctionalityProvider.MidiDeviceManager midiDeviceManager =
            JuceJavaFunctionalityProvider.getInstance().getAndroidMidiDeviceManager();
        // Registers the wrapped device together with its Bluetooth address, then signals that the
        // device list changed.
        midiDeviceManager.addDeviceToList(managedMidiDevice);
        JuceJavaFunctionalityProvider.midiDevicesChanged();
      }
      managedListener.onPairingCompleted(midiDevice != null);
    }
  }
}
