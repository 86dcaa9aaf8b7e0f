/*
 * Measures the on-screen keyboard height with a transparent popup window of zero width and full
 * height that resizes when the keyboard appears. The constructor sets up the popup and its layout
 * listener, and start shows the popup over the activity's content view. On each layout pass, the
 * popup compares the display size with its own visible frame and sends the resulting height to
 * every registered listener. stop clears the listeners and dismisses the popup.
 */
package com.lorsarix.softkeyboardheight;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The idea is to use a PopupWindow to provide a largest available view bounds,
 * in order to properly calculate the keyboard height and provide it to the listeners.
 *
 * This class should only be created and accessed from the main UI thread of the application.
 * See usage in the SoftKeyboardHeightProviderWrapper, with added thread switching.
 */
public final class SoftKeyboardHeightProvider extends PopupWindow {
  private final Activity activity;
  private final Collection<SoftKeyboardHeightListener> listeners = new ArrayList<>();
  /**
   * Full physical display size, captured once at construction; it is used to add the screen area
   * that the window size leaves out.
   */
  private final Point realDeviceSize = new Point();
  private final View popupLayout;

  public SoftKeyboardHeightProvider(Activity activity) {
    super(activity);
    this.activity = activity;
    activity.getWindowManager().getDefaultDisplay().getRealSize(realDeviceSize);

    popupLayout = new LinearLayout(this.activity);
    popupLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    popupLayout.setBackgroundColor(Color.TRANSPARENT);
    popupLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener());

    setContentView(popupLayout);

    // Requiring input and resizing on soft input make the popup's window shrink while the keyboard
    // is shown, which is what the layout listener measures.
    setInputMethodMode(INPUT_METHOD_NEEDED);
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    // Zero width keeps the popup from covering the activity while it still spans the full height.
    setWidth(0);
    setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
  }

  public void start() {
    View root = activity.findViewById(android.R.id.content);
    // Does nothing when the popup is already showing or the content view is not yet attached to a
    // window; start must then be called again later.
    if (!isShowing() && root.getWindowToken() != null) {
      setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
    }
  }

  public void stop() {
    // Listeners are dropped as well, so after a later start they must be added again.
    listeners.clear();
    dismiss();
  }

  public void addListener(SoftKeyboardHeightListener listener) {
    listeners.add(listener);
  }

  private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener() {
    return new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (popupLayout == null) {
          return;
        }
        Point size = new Point();  // the size of the window, without insets for keyboard:
        Rect visibleRect = new Rect();  // visible rect inside that size
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        popupLayout.getWindowVisibleDisplayFrame(visibleRect);

        int orientation = activity.getResources().getConfiguration().orientation;
        // For example, a window height of 1800 with the visible frame ending at 1000 gives 800.
        int keyboardHeight = size.y - visibleRect.bottom;  // subtract the visible rect bottom from the bottom of the screen
        // Zero or negative values are passed on unchanged; a positive 800 with a real display
        // height of 1920 becomes 800 + 1920 - 1800 = 920.
        if (keyboardHeight > 0) {
          // add the part of the real display that lies outside the window
          keyboardHeight += (orientation == Configuration.ORIENTATION_UNDEFINED ?
              realDeviceSize.x : realDeviceSize.y) - size.y;
        }

        // Listeners are called on every layout pass, so they can receive the same height
        // repeatedly.
        for (final SoftKeyboardHeightListener listener : listeners) {
          listener.keyboardHeightChanged(keyboardHeight);
        }
      }
    };
  }
}
