/*
 * Permission plugin for audio recording: it asks only for RECORD_AUDIO, keeps its denial marker
 * under its own tag file name, and needs no system service, which it always reports as enabled.
 */
package com.lorsarix.permission;

import android.Manifest;
import android.app.Activity;

public class AndroidMicrophonePermissionPlugin extends AndroidPermissionPlugin {

  @Override
  protected String permission() {
    return Manifest.permission.RECORD_AUDIO;
  }

  @Override
  protected String tagFileName() {
    return "MicrophonePermissionRequested";
  }

  @Override
  public boolean isServiceRequired(Activity context) {
    return false;
  }

  @Override
  protected String settingForService() {
    return null;
  }

  @Override
  public boolean isServiceEnabled(Activity context) {
    return true;
  }
}
