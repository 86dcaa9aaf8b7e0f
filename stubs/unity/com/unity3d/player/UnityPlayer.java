/*
 * Stand-in for the Unity engine's player view (see the README): the engine is not part of this
 * project. UnitySendMessage logs each message and keeps it, in order, where the example and the
 * tests read it back, instead of handing it to a script.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    /** The activity that made the latest player. */
    public static Activity currentActivity;

    /** Every message sent, oldest first, each as {gameObject, methodName, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
        sentMessages.add(new String[]{gameObject, methodName, message});
    }
}
