/*
 * Unity player activity that forwards deep-link strings to the Unity object DeepLinkListener
 * through its OnDeepLink method, both from the launching intent and from later intents. It also
 * keeps the activity and package name in static fields, which the notification check and the
 * app-settings shortcut rely on, so both must run after onCreate.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Set;

public class PlayerActivity extends UnityPlayerActivity {
    protected final static String listenerGameObject = "DeepLinkListener";
    protected final static String deepLinkCallback = "OnDeepLink";
    public static Context mainContext;
    public static String packageName;
    
    /**
     * mainContext is set only in onCreate, so this must be called after the activity has been
     * created.
     */
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(mainContext).areNotificationsEnabled();
    }

    public void openSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageUri = Uri.fromParts("package", packageName, null);
        settingsIntent.setData(packageUri);
        startActivity(settingsIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainContext = this;
        packageName = getPackageName();

        onDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onDeepLink(intent);
    }

    /**
     * A main-action intent yields its dl extra only when the extras hold lp_messageId. A view
     * intent yields its data URI as a string. Any other action gives null, which the string
     * overload drops.
     */
    protected void onDeepLink(Intent intent) {
        String action = intent.getAction();
        String dataStr = null;

        if (Intent.ACTION_MAIN.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                if (keys.contains("lp_messageId")) {
                    // Leanplum
                    dataStr = intent.getStringExtra("dl");
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            dataStr = intent.getDataString();
        }

        onDeepLink(dataStr);
    }

    protected void onDeepLink(String dataStr) {
        // Null and empty strings are not forwarded, so launches without a link send nothing to
        // Unity.
        if (dataStr != null && !dataStr.isEmpty()) {
            UnityPlayer.UnitySendMessage(listenerGameObject, deepLinkCallback, dataStr);
        }
    }
}
