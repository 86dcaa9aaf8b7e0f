/*
 * Unity player activity that stores itself in a static field on creation and can end the app by
 * killing its own process.
 */
package com.dalvoro.guitartuna;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class GuitarTunaActivity extends UnityPlayerActivity {
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the field is already filled while the base activity's
        // creation runs.
        context = this;
        super.onCreate(savedInstanceState);
    }

    public void quitUnity() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
