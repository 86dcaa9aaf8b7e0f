/*
 * Installs a customizer that styles every push notification built through NotificationCompat while
 * this service is created. It sets an accent colour, picks icon drawables by name at runtime, and
 * keeps only the default sound. Android versions below Lollipop skip the customizer, so their
 * notifications keep the library's default look.
 */
package com.lorsarix.yousiciannative;

import android.app.Notification;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.leanplum.LeanplumLocalPushListenerService;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;

public class PushListener extends LeanplumLocalPushListenerService
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }

        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer()
        {
            @Override
            public void customize(NotificationCompat.Builder builder, Bundle extras)
            {
                int smallIcon;
                builder.setColor(0xff80c900);
                // From Android N, a different small icon is used and a large icon is added;
                // earlier versions get only the plain small icon.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // getIdentifier returns 0 when no drawable has this name.
                    smallIcon = getResources().getIdentifier("ic_notification_small_green", "drawable", getPackageName());
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ic_notification_large", "drawable", getPackageName())));
                }
                else
                {
                    smallIcon = getResources().getIdentifier("ic_notification_small", "drawable", getPackageName());
                }
                builder.setSmallIcon(smallIcon);
                // Only the default sound is added, with no vibration or lights.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            // This overload is left empty, so notifications built with the platform
            // Notification.Builder are not changed.
            @Override
            public void customize(Notification.Builder builder, Bundle extras, Notification.Style style) { }
        });
    }
}
