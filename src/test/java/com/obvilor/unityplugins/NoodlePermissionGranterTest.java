/*
 * Checks the Unity-facing permission granter, whose results arrive as UnitySendMessage calls kept
 * in order in the UnityPlayer stub's sentMessages. outcomes asserts that each message targets
 * NoodlePermissionGranter.permissionRequestCallbackInternal and collects the outcome strings.
 * Index 0 requests RECORD_AUDIO, and the waiting fragment reuses pendingRequest and answer from
 * the plugin test. Unlike the plugins, this granter answers request code 0 and ignores 9631.
 */
package com.obvilor.unityplugins;

import static com.lorsarix.permission.AndroidPermissionPluginTest.answer;
import static com.lorsarix.permission.AndroidPermissionPluginTest.pendingRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lorsarix.yousiciannative.PlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Permission outcomes reach Unity as messages. */
@RunWith(RobolectricTestRunner.class)
public class NoodlePermissionGranterTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        // sentMessages is static and outlives each test, so clearing it keeps outcomes to this
        // test's messages.
        UnityPlayer.sentMessages.clear();
    }

    private List<String> outcomes() {
        List<String> outcomes = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            assertEquals("NoodlePermissionGranter", message[0]);
            assertEquals("permissionRequestCallbackInternal", message[1]);
            outcomes.add(message[2]);
        }
        return outcomes;
    }

    /** Asks for the microphone and answers the system dialog with the given results. */
    private void requestAndAnswer(int... grantResults) {
        // Counts the messages already sent, so the helper can run several times in a row.
        int answered = UnityPlayer.sentMessages.size();
        NoodlePermissionGranter.grantPermission(activity, 0);
        Fragment fragment = pendingRequest(activity, Manifest.permission.RECORD_AUDIO);
        // Code 9631 is ignored here: no message is sent, and the fragment keeps waiting for the
        // code-0 answer.
        answer(fragment, 9631, PackageManager.PERMISSION_GRANTED);
        assertEquals(answered, UnityPlayer.sentMessages.size());
        answer(fragment, 0, grantResults);
        // Exactly one message is sent per matching answer, and the fragment is removed.
        assertEquals(answered + 1, UnityPlayer.sentMessages.size());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void reportsGrantedAndDenied() {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        // No grant results, as from a dismissed dialog, report PERMISSION_DENIED.
        requestAndAnswer();
        assertEquals(List.of("PERMISSION_GRANTED", "PERMISSION_DENIED", "PERMISSION_DENIED"), outcomes());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission held, both calls report at once, with no fragment and no idling;
        // index 3 reports PERMISSION_DENIED even so.
        NoodlePermissionGranter.grantPermission(activity, 0);
        NoodlePermissionGranter.grantPermission(activity, 3);
        assertEquals(List.of("PERMISSION_GRANTED", "PERMISSION_DENIED", "PERMISSION_DENIED",
            "PERMISSION_GRANTED", "PERMISSION_DENIED"), outcomes());
    }

    @Test
    public void answersAfterARotationWhileTheRequestWaits() {
        NoodlePermissionGranter.grantPermission(activity, 0);
        pendingRequest(activity, Manifest.permission.RECORD_AUDIO);
        // The outcome still reaches Unity through the fragment restored into the recreated
        // activity.
        activity = controller.recreate().get();
        answer(pendingRequest(activity, Manifest.permission.RECORD_AUDIO), 0, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("PERMISSION_GRANTED"), outcomes());
    }

    @Test
    public void checksAsksAgainAndOpensSettings() {
        assertFalse(NoodlePermissionGranter.checkPermission(activity, 0));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(NoodlePermissionGranter.checkPermission(activity, 0));
        // Index 1 stays false even while RECORD_AUDIO is held.
        assertFalse(NoodlePermissionGranter.checkPermission(activity, 1));

        assertFalse(NoodlePermissionGranter.allowedToShowRequestPermission(activity, 0));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(NoodlePermissionGranter.allowedToShowRequestPermission(activity, 0));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // Index 1 reports true even with the microphone rationale turned off.
        assertTrue(NoodlePermissionGranter.allowedToShowRequestPermission(activity, 1));

        // A null activity returns without throwing, and the final check shows it started nothing.
        NoodlePermissionGranter.openSettings(null);
        NoodlePermissionGranter.openSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dalvoro.guitartuna", settings.getDataString());
        // The flags are compared exactly, and this set adds NO_HISTORY to those of the plugin's
        // openAppSettings.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
            settings.getFlags());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
