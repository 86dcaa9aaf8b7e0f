/*
 * Checks that MediaRouterDisplay tells the native side whether a presentation display is attached,
 * both when it is created and after each display is added or removed, and that it stops once
 * released. A PlayerActivity is set up first because the media router is taken from the current
 * Unity activity.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Looper;

import com.lorsarix.yousiciannative.MediaRouterDisplay;
import com.lorsarix.yousiciannative.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.nativeengine.NativeEngine;

/** The external display's state reaches the native side, now and on each change. */
@RunWith(RobolectricTestRunner.class)
public class MediaRouterDisplayTest {
    @Test
    public void reportsPresentationDisplayNowAndOnChange() {
        NativeEngine.reset();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        MediaRouterDisplay display = new MediaRouterDisplay();
        assertEquals(0, NativeEngine.displayStatus);

        DisplayManager displays = (DisplayManager) player.getSystemService(Context.DISPLAY_SERVICE);
        VirtualDisplay external = displays.createVirtualDisplay("tv", 1920, 1080, 160, null,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        // Display changes arrive on the main looper, so the new status shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeEngine.displayStatus);

        external.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NativeEngine.displayStatus);

        // After release, a new presentation display must no longer change the reported status.
        display.release();
        displays.createVirtualDisplay("tv", 1920, 1080, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NativeEngine.displayStatus);
    }
}
