/*
 * Creates one shared instance on first use, under the class lock. Its handler posts tasks to the
 * main looper's queue.
 */
package com.drarevio.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public final class MainThreadRunner {
  private static MainThreadRunner instance = null;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public static synchronized MainThreadRunner getInstance() {
    if (instance == null) {
      instance = new MainThreadRunner();
    }
    return instance;
  }

  public void post(Runnable task) {
    // Returns at once; the task runs later on the main thread.
    handler.post(task);
  }
}
