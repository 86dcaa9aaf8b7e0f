/*
 * Bridges Unity to Android runtime permissions: an integer from Unity is mapped to a permission
 * name, and only 0, audio recording, is known. That permission is then checked or requested, and
 * grantPermission reports the outcome by sending a "PERMISSION_GRANTED" or "PERMISSION_DENIED"
 * string to a fixed Unity GameObject and method. Below API 23, checks and grant requests succeed
 * without asking. When a request is needed, grantPermission adds a view-less PermissionFragment to
 * the activity, which asks the system in onStart, forwards the answer to Unity and removes itself.
 */
package com.obvilor.unityplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class NoodlePermissionGranter {
    /**
     * UnitySendMessage finds the receiver by GameObject name, so a scene object with exactly this
     * name and a method with the name below must exist for any answer to arrive.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "NoodlePermissionGranter";
    private static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Only 0 is known; any other value throws. Callers turn that into denied, false or true,
     * depending on the method.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception {
        switch (permissionEnum) {
            case 0:
                return Manifest.permission.RECORD_AUDIO;
            default:
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
        }
    }

    /**
     * The answer is never returned but sent to Unity: at once when granted or when the number is
     * unknown, or later from the fragment once the user has decided.
     */
    public static void grantPermission(final Activity activity, final int permissionEnum) {
        // If pre-marshmallow, just grant it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
        } else {
            try {
                final String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);
                if (activity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                } else {
                    final android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                    // The permission number doubles as the request code, so the fragment can match
                    // the result callback against it, for example code 0 for audio recording.
                    android.app.Fragment permissionFragment = new PermissionFragment(permissionFromEnumInt, permissionEnum);

                    android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Container id 0 gives the fragment no view; it is added only for its
                    // lifecycle and permission callbacks.
                    transaction.add(0, permissionFragment);
                    transaction.commit();
                }
            } catch (Exception e) {
                // An unknown permission number throws from the lookup above and is reported to
                // Unity as denied.
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
            }
        }
    }

    /**
     * Synchronous form of the check in grantPermission: true below API 23, false for an unknown
     * number.
     */
    public static boolean checkPermission(Activity activity, int permissionEnum) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        try {
            return activity.checkCallingOrSelfPermission(getPermissionStringFromEnumInt(permissionEnum)) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wraps shouldShowRequestPermissionRationale; an unknown number yields true.
     */
    public static boolean allowedToShowRequestPermission(Activity activity, int permissionEnum) {
        try {
            return activity.shouldShowRequestPermissionRationale(getPermissionStringFromEnumInt(permissionEnum));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Opens this app's system details screen; a null activity does nothing.
     */
    public static void openSettings(Activity activity) {
        if (activity != null) {
            // Go to settings
            final Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + activity.getPackageName()));

            // The settings screen starts in its own task and is kept out of the back stack and the
            // recents list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(i);
        }
    }

    /**
     * Public and static with a public no-argument constructor, as the framework requires of every
     * fragment that it adds for an app targeting API 26 or higher or later restores.
     */
    public static class PermissionFragment extends android.app.Fragment {
        private final String permission;
        private final int requestCode;

        /** The system restores a fragment through this constructor. */
        public PermissionFragment() {
            this(null, 0);
        }

        PermissionFragment(String permission, int requestCode) {
            // Kept through a configuration change such as a rotation, so the answer still reaches
            // Unity.
            setRetainInstance(true);
            this.permission = permission;
            this.requestCode = requestCode;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs once the transaction committed in grantPermission has been carried out, which
            // happens after commit returns.
            requestPermissions(new String[]{permission}, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Results carrying another request code are ignored, and the fragment stays attached.
            if (requestCode == this.requestCode) {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                } else {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
                }

                // The fragment removes itself after answering, so each later request adds a fresh
                // one.
                android.app.FragmentTransaction removeTransaction = getFragmentManager().beginTransaction();
                removeTransaction.remove(this);
                removeTransaction.commit();
            }
        }
    }
}
