/*
 * Plugin for the Bluetooth service itself: there is no runtime permission, so hasPermission always
 * returns true and requestPermission completes at once with true. The service checks report
 * whether the adapter is enabled and supply the enable-Bluetooth request action.
 */
package com.lorsarix.permission;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothPermissionPlugin extends AndroidPermissionPlugin {

  @Override
  protected String permission() {
    return null;
  }

  @Override
  protected String tagFileName() {
    return "BluetoothPermissionRequested";
  }

  @Override
  public boolean isServiceRequired(Activity context) {
    return true;
  }

  @Override
  protected String settingForService() {
    return BluetoothAdapter.ACTION_REQUEST_ENABLE;
  }

  @Override
  public boolean isServiceEnabled(Activity context) {
    BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    return btManager.getAdapter().isEnabled();
  }

  @Override
  public boolean hasPermission(Activity context) {
    return true;
  }
}
