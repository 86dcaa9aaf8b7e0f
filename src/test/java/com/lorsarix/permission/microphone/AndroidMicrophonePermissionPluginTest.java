/*
 * Follows the static microphone plugin through four requests on one activity: one answered with a
 * foreign code and then granted, one dismissed, and one made after the permission is held. It
 * reuses pendingRequest and answer from the plugin family's test. Unlike the instance plugin, this
 * one records that a request was made.
 */
package com.lorsarix.permission.microphone;

import static com.lorsarix.permission.AndroidPermissionPluginTest.answer;
import static com.lorsarix.permission.AndroidPermissionPluginTest.pendingRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lorsarix.yousiciannative.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The static microphone plugin marks each request and answers it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidMicrophonePermissionPluginTest {
    @Test
    public void marksTheRequestAndAnswersIt() {
        Activity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        assertFalse(AndroidMicrophonePermissionPlugin.hasPermission(activity));
        // A fresh activity has neither the permission nor a recorded request.
        assertFalse(AndroidMicrophonePermissionPlugin.hasPermissionBeenRequested(activity));

        AndroidMicrophonePermissionPlugin.requestPermission(activity, answers::add);
        // The request is marked at the call itself, before any answer arrives.
        assertTrue(AndroidMicrophonePermissionPlugin.hasPermissionBeenRequested(activity));
        Fragment fragment = pendingRequest(activity, Manifest.permission.RECORD_AUDIO);
        // An answer under code 1234 is ignored: no callback, and the fragment keeps waiting for
        // the 9631 grant that follows.
        answer(fragment, 1234, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(), answers);
        answer(fragment, 9631, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true), answers);

        AndroidMicrophonePermissionPlugin.requestPermission(activity, answers::add);
        // No grant results, as from a dismissed dialog, give false and remove the fragment.
        answer(pendingRequest(activity, Manifest.permission.RECORD_AUDIO), 9631);
        assertEquals(List.of(true, false), answers);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(AndroidMicrophonePermissionPlugin.shouldShowRequestPermissionRationale(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission held, true arrives at once, with no fragment and no idling.
        AndroidMicrophonePermissionPlugin.requestPermission(activity, answers::add);
        assertEquals(List.of(true, false, true), answers);

        // Only the action and the package URI are checked here, not the flags.
        AndroidMicrophonePermissionPlugin.openAppSettings(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.dalvoro.guitartuna", details.getDataString());
    }
}
