/*
 * Stand-in for the Leanplum SDK's notification customizer (see the README): Leanplum is not served
 * here. The app changes the look of a push through it before the push is posted.
 */
package com.leanplum;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public interface LeanplumPushNotificationCustomizer {
    void customize(NotificationCompat.Builder builder, Bundle notificationPayload);

    void customize(Notification.Builder builder, Bundle notificationPayload, Notification.Style notificationStyle);
}
