/*
 * Checks and requests the RECORD_AUDIO runtime permission for an Activity and reports the outcome
 * through a one-method callback. requestPermission answers at once when the permission is already
 * granted. Otherwise it writes a marker file and attaches a view-less fragment, whose onStart
 * shows the system dialog and whose result handler calls the listener and then detaches the
 * fragment. The marker file lets callers tell a never-asked state from a denied one.
 */
package com.lorsarix.permission.microphone;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class AndroidMicrophonePermissionPlugin
{
	public interface OnRequestCompletedListener
	{
		void onRequestCompleted(boolean granted);
	}

	public static boolean hasPermission(Activity context)
	{
		try
		{
			// Before Android M, permissions are granted at install time, so there is nothing to
			// check.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
			return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		}
		catch(Exception ex)
		{
			// Any failure during the check is reported as not granted.
			return false;
		}
	}

	private static File permissionRequestedTagFile(Activity context)
	{
		// The no-backup directory keeps this marker out of backups, so it is not restored on
		// another install.
		return new File(context.getNoBackupFilesDir(), "MicrophonePermissionRequested");
	}

	public static boolean hasPermissionBeenRequested(Activity context)
	{
		return permissionRequestedTagFile(context).exists();
	}

	public static boolean shouldShowRequestPermissionRationale(Activity context)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO);
	}

	public static void openAppSettings(Activity context)
	{
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", context.getPackageName(), null));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}

	public static void requestPermission(Activity context, OnRequestCompletedListener listener)
	{
		if(hasPermission(context))
		{
			listener.onRequestCompleted(true);
			return;
		}
		try
		{
			// The marker is written before the dialog is shown, so hasPermissionBeenRequested
			// returns true even if the user never answers; createNewFile does nothing if the file
			// already exists.
			AndroidMicrophonePermissionPlugin.permissionRequestedTagFile(context).createNewFile();

			final PermissionFragment permissionFragment = new PermissionFragment();
			permissionFragment.setRequestCompletedListener(listener);

			// Container id 0 adds the fragment without a view; it exists only to receive the
			// permission result.
			context.getFragmentManager().beginTransaction().add(0, permissionFragment).commit();
		}
		catch(Exception ex)
		{
			listener.onRequestCompleted(false);
		}
	}

	public static class PermissionFragment extends Fragment
	{
		final int permissionsRequestCode = 9631;

		OnRequestCompletedListener listener = null;

		public void setRequestCompletedListener(OnRequestCompletedListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onStart()
		{
			super.onStart();

			requestPermissions
					(
							new String[]{Manifest.permission.RECORD_AUDIO},
							permissionsRequestCode
					);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			switch(requestCode)
			{
				// Results for other request codes are ignored, and the fragment stays attached.
				case permissionsRequestCode: break;
				default: return;
			}

			if(listener != null)
			{
				// An empty grantResults array, which the system returns when the request is
				// interrupted, counts as denied.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					listener.onRequestCompleted(true);
				}
				else
				{
					listener.onRequestCompleted(false);
				}
			}

			// Detaching the fragment once the result arrives stops a later onStart from asking
			// again.
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}
}
