package com.lorsarix.softkeyboardheight;

/**
 * Receives the keyboard height that SoftKeyboardHeightProvider measures on each layout pass.
 */
public interface SoftKeyboardHeightListener {
  void keyboardHeightChanged(int height);
}
