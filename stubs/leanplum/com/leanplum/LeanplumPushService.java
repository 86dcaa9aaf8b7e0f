/*
 * Stand-in for the Leanplum SDK's push service (see the README): Leanplum is not served here. It
 * shows a local push: the message text of the push's extras in a notification that the app's
 * customizer shapes, posted under the push's message id. The notification has no channel, so the
 * defaults that the customizer sets are kept.
 */
package com.leanplum;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class LeanplumPushService {
    private static LeanplumPushNotificationCustomizer customizer;

    public static void setCustomizer(LeanplumPushNotificationCustomizer customizer) {
        LeanplumPushService.customizer = customizer;
    }

    static void showNotification(Context context, Bundle extras) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
            .setContentText(extras.getString("lp_message"))
            .setAutoCancel(true);
        if (customizer != null) {
            customizer.customize(builder, extras);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(extras.getString("lp_messageId"), 0, builder.build());
    }
}
