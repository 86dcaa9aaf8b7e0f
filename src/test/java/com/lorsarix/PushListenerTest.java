/*
 * Starts PushListener with a push intent carrying a message id and text, and checks that exactly
 * one notification is posted with the expected colour, small and large icons, sound and text.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorsarix.yousiciannative.PushListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local push is posted with the app's colour, icons and sound. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerTest {
    @Test
    public void postsTheCustomizedNotification() {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, PushListener.class).putExtra("lp_messageId", "42").putExtra("lp_message", "Time to tune");
        // startCommand passes flags 0 and start id 1, which runs the service's handling of the
        // intent.
        Robolectric.buildService(PushListener.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, manager.getActiveNotifications().length);
        Notification notification = manager.getActiveNotifications()[0].getNotification();
        assertEquals(0xff80c900, notification.color);
        // The small icon is looked up by its resource name, so the test holds no fixed resource
        // id.
        int green = app.getResources().getIdentifier("ic_notification_small_green", "drawable", app.getPackageName());
        assertEquals(green, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Defaults must hold only the sound flag, with no vibration or lights.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
        assertEquals("Time to tune", shadowOf(notification).getContentText());
    }
}
