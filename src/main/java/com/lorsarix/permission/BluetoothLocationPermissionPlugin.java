/*
 * Permission plugin for fine location: it requests ACCESS_FINE_LOCATION, requires the location
 * service only on API levels below S, checks whether location is enabled, and opens the system
 * location source settings for that service.
 */
package com.lorsarix.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

public class BluetoothLocationPermissionPlugin extends AndroidPermissionPlugin {

  @Override
  protected String permission() {
    return Manifest.permission.ACCESS_FINE_LOCATION;
  }

  @Override
  protected String tagFileName() {
    return "FineLocationPermissionRequested";
  }

  @Override
  public boolean isServiceRequired(Activity context) {
    // From API level S upward, the location service is reported as not required.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
  }

  @Override
  protected String settingForService() {
    return Settings.ACTION_LOCATION_SOURCE_SETTINGS;
  }

  @Override
  public boolean isServiceEnabled(Activity context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return LocationManagerCompat.isLocationEnabled(locationManager);
  }
}
