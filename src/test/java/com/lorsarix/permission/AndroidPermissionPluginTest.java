/*
 * Drives the three permission plugins against a freshly set-up PlayerActivity under Robolectric,
 * collecting every callback result in order in answers. A request that must wait shows up as one
 * fragment plus a started permission-request intent. The test plays the system's reply by calling
 * that fragment's onRequestPermissionsResult itself and then idling the main looper.
 * pendingRequest and answer are public and static because the microphone and Unity granter tests
 * reuse them. Across these tests, answers carrying request code 9631 reach the plugins, while 1234
 * is ignored.
 */
package com.lorsarix.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.lorsarix.yousiciannative.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The permission plugin family asks, answers, marks denials and opens settings. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionPluginTest {
    /**
     * Kept beside activity so a test can recreate the activity mid-request and pick up the new
     * instance.
     */
    private ActivityController<PlayerActivity> controller;
    private Activity activity;
    /**
     * The assertions compare the whole list, so a repeated, missing or out-of-order callback fails
     * them.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
    }

    /** Starts a request and returns the fragment that waits for the system's answer. */
    public static Fragment pendingRequest(Activity activity, String permission) {
        // Runs posted work first, so the fragment added by the request is attached before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // Exactly one fragment, so a leftover fragment from an earlier, already answered request
        // would fail here.
        assertEquals(1, fragments.size());
        // Takes the next intent from Robolectric's queue of started activities, so each request's
        // intent is checked once and a later call sees the next one.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Wrapping both sides in lists compares the names by content, which two arrays would not.
        assertEquals(List.of(permission), List.of(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        return fragments.get(0);
    }

    /**
     * The permission name sent back is RECORD_AUDIO whatever was asked for; passing no grant
     * results plays a dismissed dialog.
     */
    public static void answer(Fragment fragment, int requestCode, int... grantResults) {
        fragment.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO}, grantResults);
        // Lets callbacks and fragment removal that were posted to the main thread run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksForTheMicrophoneAndMarksADenial() {
        AndroidMicrophonePermissionPlugin plugin = new AndroidMicrophonePermissionPlugin();
        assertFalse(plugin.hasPermission(activity));
        plugin.requestPermission(activity, answers::add);
        Fragment fragment = pendingRequest(activity, Manifest.permission.RECORD_AUDIO);
        // A grant under code 9631 gives one true and leaves no denial mark.
        answer(fragment, 9631, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true), answers);
        assertFalse(plugin.hasPermissionBeenDenied(activity));

        plugin.requestPermission(activity, answers::add);
        fragment = pendingRequest(activity, Manifest.permission.RECORD_AUDIO);
        // Code 1234 gives no callback, and the fragment stays attached, so the same fragment can
        // still take the matching answer below.
        answer(fragment, 1234, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true), answers);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        // Empty grant results count as a denial: false is reported, the denial is marked and the
        // fragment removes itself.
        answer(fragment, 9631);
        assertEquals(List.of(true, false), answers);
        assertTrue(plugin.hasPermissionBeenDenied(activity));
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        // Once the permission is held, the answer comes at once, with no fragment and without
        // idling the looper.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.requestPermission(activity, answers::add);
        assertEquals(List.of(true, false, true), answers);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        // The microphone needs no system service, so it is reported as not required and as
        // enabled.
        assertFalse(plugin.isServiceRequired(activity));
        assertTrue(plugin.isServiceEnabled(activity));
    }

    @Test
    public void answersAfterARotationWhileTheRequestWaits() {
        new AndroidMicrophonePermissionPlugin().requestPermission(activity, answers::add);
        pendingRequest(activity, Manifest.permission.RECORD_AUDIO);
        // After recreation the waiting fragment must exist in the new activity alongside a fresh
        // request intent, since the first was already taken, and its answer still reaches the
        // original callback.
        activity = controller.recreate().get();
        answer(pendingRequest(activity, Manifest.permission.RECORD_AUDIO), 9631, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(false), answers);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void checksLocationAndItsService() {
        BluetoothLocationPermissionPlugin plugin = new BluetoothLocationPermissionPlugin();
        plugin.requestPermission(activity, answers::add);
        answer(pendingRequest(activity, Manifest.permission.ACCESS_FINE_LOCATION), 9631, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(false), answers);
        assertTrue(plugin.hasPermissionBeenDenied(activity));
        // Denial marks are kept per permission, so denying location leaves the microphone
        // unmarked.
        assertFalse(new AndroidMicrophonePermissionPlugin().hasPermissionBeenDenied(activity));

        assertFalse(plugin.shouldShowRequestPermissionRationale(activity));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(plugin.shouldShowRequestPermissionRationale(activity));

        // Although it is reported as not required, isServiceEnabled still follows the device's
        // location switch below.
        assertFalse(plugin.isServiceRequired(activity));
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        assertFalse(plugin.isServiceEnabled(activity));
        shadowOf(location).setLocationEnabled(true);
        assertTrue(plugin.isServiceEnabled(activity));

        plugin.openServiceSettings(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        plugin.openAppSettings(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is a package: URI naming the app's own package.
        assertEquals("package:com.dalvoro.guitartuna", details.getDataString());
        // The flags are compared exactly, so any added flag fails this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, details.getFlags());
    }

    @Test
    public void needsNoPermissionForBluetoothButItsService() {
        BluetoothPermissionPlugin plugin = new BluetoothPermissionPlugin();
        // Bluetooth asks for no runtime permission here: true is reported at once and no fragment
        // is made.
        plugin.requestPermission(activity, answers::add);
        assertEquals(List.of(true), answers);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        assertTrue(plugin.isServiceRequired(activity));
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        assertFalse(plugin.isServiceEnabled(activity));
        shadowOf(adapter).setEnabled(true);
        assertTrue(plugin.isServiceEnabled(activity));
        plugin.openServiceSettings(activity);
        // Opening the service settings starts the request to enable Bluetooth, not a settings
        // page.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
