/*
 * Tests the soft keyboard height provider and its wrapper. ShadowKeyboard cuts a chosen keyboard
 * height off the bottom of the visible frame, and the display's real height is NAVIGATION_BAR more
 * than its reported height. measure runs one provider through a single main-looper idle and
 * returns what its listener received. The tests expect positive heights to gain the extra 100,
 * zero and negative heights to pass unchanged, and every report to arrive on the main thread.
 */
package com.lorsarix.softkeyboardheight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Display;
import android.widget.LinearLayout;

import com.lorsarix.yousiciannative.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Listeners get the keyboard height on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoftKeyboardHeightProviderTest.ShadowKeyboard.class)
public class SoftKeyboardHeightProviderTest {
    /** The device's part: a shown keyboard takes its height off the bottom of the visible frame. */
    @Implements(LinearLayout.class)
    public static class ShadowKeyboard extends ShadowLinearLayout {
        /**
         * Static, so a test sets it before the layout pass that reads it; it is not reset between
         * tests, so each test and measure set it first.
         */
        static int keyboardHeight;

        @Override
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            // A positive height shrinks the frame, zero leaves it, and a negative one extends it
            // past its bottom.
            outRect.bottom -= keyboardHeight;
        }
    }

    private static final int NAVIGATION_BAR = 100;
    private Activity activity;
    private final List<Integer> heights = new ArrayList<>();

    @Before
    public void showActivity() {
        Display display = ShadowDisplay.getDefaultDisplay();
        // Makes the real height 100 more than the reported one, so a 300 keyboard is expected to
        // read 400.
        shadowOf(display).setRealHeight(display.getHeight() + NAVIGATION_BAR);
        // visible() attaches the window, so layout passes and frame reads take place.
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
    }

    /**
     * Returns the shared heights list, cleared on entry, so each call overwrites the previous
     * result; callers read only the first entry.
     */
    private List<Integer> measure(int keyboardHeight) {
        ShadowKeyboard.keyboardHeight = keyboardHeight;
        heights.clear();
        SoftKeyboardHeightProvider provider = new SoftKeyboardHeightProvider(activity);
        provider.addListener(heights::add);
        provider.start();
        shadowOf(Looper.getMainLooper()).idle();
        provider.stop();
        return heights;
    }

    @Test
    public void reportsHeightFromTheMainThread() throws Exception {
        ShadowKeyboard.keyboardHeight = 300;
        List<Boolean> onMainThread = new ArrayList<>();
        SoftKeyboardHeightProviderWrapper wrapper = new SoftKeyboardHeightProviderWrapper(activity);
        // Starts the wrapper and adds its listener from a plain background thread, as a Unity
        // script thread would; join makes sure both calls have returned.
        Thread unity = new Thread(() -> {
            wrapper.start();
            wrapper.addListener(height -> {
                heights.add(height);
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            });
        });
        unity.start();
        unity.join();
        // Nothing is delivered until the main looper runs.
        assertTrue(heights.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Every delivered height was reported on the main looper's thread.
        assertTrue(!heights.isEmpty() && !onMainThread.contains(false));
        assertEquals(300 + NAVIGATION_BAR, (int) heights.get(0));

        // Idling after stop lets it take effect before a new layout request proves that no more
        // heights arrive.
        wrapper.stop();
        shadowOf(Looper.getMainLooper()).idle();
        heights.clear();
        activity.findViewById(android.R.id.content).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heights.isEmpty());
    }

    @Test
    public void addsTheRealDisplaysExtraToPositiveHeightsOnly() {
        // Traced through the shadow: 1 gives 101, 0 stays 0 and -50 stays -50.
        assertEquals(List.of(1 + NAVIGATION_BAR), measure(1).subList(0, 1));
        assertEquals(List.of(0), measure(0).subList(0, 1));
        assertEquals(List.of(-50), measure(-50).subList(0, 1));
    }
}
