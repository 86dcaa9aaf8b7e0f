/*
 * Checks that the Unity activities register themselves on start, pass deep links to Unity, quit
 * the process, report whether notifications are enabled and open the app's settings page. Deep
 * links are read back from UnityPlayer.sentMessages, a static list shared by every test, so it is
 * cleared before each one.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.dalvoro.guitartuna.GuitarTunaActivity;
import com.lorsarix.yousiciannative.PlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** The Unity activities start, take deep links and open the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Before
    public void clearMessages() {
        UnityPlayer.sentMessages.clear();
    }

    private static List<String> deepLinks() {
        List<String> links = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            // Any message that is not a deep link fails the test here; only the link text is kept.
            assertEquals("DeepLinkListener", message[0]);
            assertEquals("OnDeepLink", message[1]);
            links.add(message[2]);
        }
        return links;
    }

    @Test
    public void startsOverUnityAndQuits() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertSame(player, UnityPlayer.currentActivity);
        assertSame(player, PlayerActivity.mainContext);
        // The static package name must be filled in by the time the activity is set up.
        assertEquals("com.dalvoro.guitartuna", PlayerActivity.packageName);

        GuitarTunaActivity tuna = Robolectric.buildActivity(GuitarTunaActivity.class).setup().get();
        assertSame(tuna, GuitarTunaActivity.context);
        // Quitting kills the app's own process, which the shadow records instead of ending the
        // run.
        tuna.quitUnity();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sendsViewLinksAndPushLinksToUnity() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("tuner://song/42"))).setup();
        // A VIEW intent's data is sent unchanged when the activity starts.
        assertEquals(List.of("tuner://song/42"), deepLinks());

        // A push is recognised by its lp_messageId extra, and its dl extra carries the link.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("lp_messageId", "7").putExtra("dl", "tuner://tuner");
        controller.newIntent(push);
        assertEquals(List.of("tuner://song/42", "tuner://tuner"), deepLinks());
        // The new intent also replaces the one that getIntent returns.
        assertSame(push, controller.get().getIntent());
    }

    @Test
    public void sendsNothingWithoutALink() {
        // A dl extra without lp_messageId does not count as a link.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
            new Intent(Intent.ACTION_MAIN).putExtra("dl", "tuner://not-from-a-push")).setup();
        // None of these has a usable link: a push without dl or with an empty one, a VIEW with no
        // data or empty data, and data on an action other than VIEW.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("lp_messageId", "7"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("lp_messageId", "7").putExtra("dl", ""));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("tuner://song/1")));
        assertEquals(List.of(), deepLinks());
    }

    @Test
    public void reportsNotificationsAndOpensSettings() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // The answer follows NotificationManager's setting on each call.
        assertTrue(PlayerActivity.areNotificationsEnabled());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(false, PlayerActivity.areNotificationsEnabled());

        player.openSettings();
        // openSettings starts the app-details settings screen for this package, passed as a
        // package: URI.
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dalvoro.guitartuna", settings.getDataString());
    }
}
