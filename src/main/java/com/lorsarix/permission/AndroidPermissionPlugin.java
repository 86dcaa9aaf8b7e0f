/*
 * Base class for asking the user for one runtime permission and checking a related system service.
 * Subclasses supply the permission name, the tag file name and the service checks.
 * requestPermission answers at once when the permission is already held; otherwise it adds a
 * PermissionFragment that makes the system request and calls the listener back. A denial leaves an
 * empty tag file in the no-backup directory, which hasPermissionBeenDenied later reports. The
 * settings methods open either the app details screen or the service's settings screen.
 */
package com.lorsarix.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

public abstract class AndroidPermissionPlugin {

  protected abstract String permission();

  protected abstract String tagFileName();

  public abstract boolean isServiceRequired(Activity context);

  protected abstract String settingForService();

  public abstract boolean isServiceEnabled(Activity context);

  public boolean hasPermission(Activity context) {
    // Any exception thrown by the check leaves the result false.
    boolean rv = false;
    try {
      rv = context.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) {
    }
    return rv;
  }

  private File permissionDeniedTagFile(Activity context) {
    return new File(context.getNoBackupFilesDir(), tagFileName());
  }

  /**
   * True once any request was denied, because the tag file is created only on denial and nothing
   * here deletes it.
   */
  public boolean hasPermissionBeenDenied(Activity context) {
    return permissionDeniedTagFile(context).exists();
  }

  public boolean shouldShowRequestPermissionRationale(Activity context) {
    return ActivityCompat.shouldShowRequestPermissionRationale(context, permission());
  }

  public void openAppSettings(Activity context) {
    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package URI names this app, so the system opens this app's details screen.
    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
  }

  public void openServiceSettings(Activity context) {
    // The subclass's settingForService string becomes the intent action.
    final Intent intent = new Intent(settingForService());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
  }

  public interface OnRequestCompletedListener {
    void onRequestCompleted(boolean granted);
  }

  public void requestPermission(Activity context, final OnRequestCompletedListener listener) {

    if (hasPermission(context)) {
      // permission already granted, or platform doesn't need it at all
      listener.onRequestCompleted(true);
    } else {
      try {
        // The fragment has no view; adding it with container id 0 only attaches it, so that its
        // onStart can run the system request.
        PermissionFragment permissionFragment = new PermissionFragment(permission(), listener, permissionDeniedTagFile(context));
        context.getFragmentManager().beginTransaction().add(0, permissionFragment).commit();
      } catch (Exception e) {
        // A failure to create or attach the fragment is logged and reported as not granted, so the
        // listener is still called.
        Log.w("AndroidPermissionPlugin", e);
        listener.onRequestCompleted(false);
      }
    }

  }

  public static class PermissionFragment extends Fragment {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult so that
     * results of other requests are ignored.
     */
    final int permissionsRequestCode = 9631;
    final String permission;
    final OnRequestCompletedListener listener;
    final File deniedTagFile;

    /** The system restores a fragment through this constructor; a restored one has no listener. */
    public PermissionFragment() {
      this(null, null, null);
    }

    PermissionFragment(String permission, OnRequestCompletedListener listener, File deniedTagFile) {
      super();
      // Kept through a configuration change such as a rotation, so the answer still reaches the
      // listener.
      setRetainInstance(true);
      this.permission = permission;
      this.listener = listener;
      this.deniedTagFile = deniedTagFile;
    }

    @Override
    public void onStart() {
      super.onStart();
      // The request is made in onStart rather than in the constructor, because the fragment must
      // be attached to the activity first.
      requestPermissions(new String[]{permission}, permissionsRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != permissionsRequestCode) {
        return;
      }
      if (listener != null) {
        // An empty grantResults array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          listener.onRequestCompleted(true);
        } else {
          try {
            // Creates the empty marker that hasPermissionBeenDenied checks; if the file already
            // exists nothing changes, and an I/O failure is only logged.
            deniedTagFile.createNewFile();
          } catch (IOException e) {
            Log.w("AndroidPermissionFragment", e);
          }
          listener.onRequestCompleted(false);
        }
      }
      // The fragment removes itself once the answer arrives, even when no listener was set.
      getFragmentManager().beginTransaction().remove(this).commit();
    }
  }
}
