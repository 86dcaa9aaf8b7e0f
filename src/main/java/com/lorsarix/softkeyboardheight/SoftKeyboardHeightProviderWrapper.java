/*
 * Lets any thread drive a SoftKeyboardHeightProvider by posting each call to the main looper. The
 * provider is created lazily inside the first posted task, so it is only built and used on the
 * main thread. Tasks run in the order they were posted, and every public method returns before its
 * work is done.
 */
package com.lorsarix.softkeyboardheight;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class SoftKeyboardHeightProviderWrapper {
  private SoftKeyboardHeightProvider internal;
  private final Activity activity;
  private final Handler handler;

  /**
   * Called only from posted tasks, so the field is read and written only on the main thread.
   */
  private SoftKeyboardHeightProvider getInternal() {
    if (internal == null) {
      internal = new SoftKeyboardHeightProvider(activity);
    }
    return internal;
  }

  private void dispatchToMainThread(MainThreadRunnable runnable) {
    handler.post(runnable);
  }

  private abstract class MainThreadRunnable implements Runnable {
    public abstract void runInternal();

    public void run() {
      runInternal();
    }
  }

  public SoftKeyboardHeightProviderWrapper(Activity activity) {
    this.activity = activity;
    handler = new Handler(Looper.getMainLooper());
  }

  public void start() {
    dispatchToMainThread(new MainThreadRunnable() {
      public void runInternal() {
        getInternal().start();
      }
    });
  }

  public void stop() {
    dispatchToMainThread(new MainThreadRunnable() {
      public void runInternal() {
        // If no provider exists yet, one is created before it is stopped.
        getInternal().stop();
      }
    });
  }

  public void addListener(SoftKeyboardHeightListener listener) {
    dispatchToMainThread(new MainThreadAddListener(listener));
  }

  private final class MainThreadAddListener extends MainThreadRunnable {
    private final SoftKeyboardHeightListener listener;

    public MainThreadAddListener(SoftKeyboardHeightListener listener) {
      super();
      this.listener = listener;
    }

    public void runInternal() {
      getInternal().addListener(listener);
    }
  }
}
