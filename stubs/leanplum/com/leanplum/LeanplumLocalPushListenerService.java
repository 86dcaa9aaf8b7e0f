/*
 * Stand-in for the Leanplum SDK's local push service (see the README): Leanplum is not served here.
 * Started with a local push intent, it has LeanplumPushService show that push.
 */
package com.leanplum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LeanplumLocalPushListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            LeanplumPushService.showNotification(this, intent.getExtras());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
