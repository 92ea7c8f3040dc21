/*
 * Defines how components subscribe to the application's foreground and background changes. NULL is
 * a monitor that only logs, so callers can hold an instance without checking for null.
 */
package com.quatadex.android.util.monitor;

import com.quatadex.android.log.LibLog;

/**
 * This class monitors all activities liveness and invoke listeners if application went foreground / background
 */
public interface ActivityLifecycleMonitorInterface {

  public static ActivityLifecycleMonitorInterface NULL = new ActivityLifecycleMonitorInterface() {
    @Override
    public void register(CallbackListener listener) {
      LibLog.d("QuataDex", "registering to NULL ActivityLifecycleMonitor");
    }
    @Override
    public void unregister(CallbackListener listener) {
      LibLog.d("QuataDex", "unregister from NULL ActivityLifecycleMonitor");
    }
  };

  void register(CallbackListener listener);

  void unregister(CallbackListener listener);

  /**
   * Implemented by components that react when the app goes to the foreground or background.
   */
  public interface CallbackListener {
    public void wentToForeground();

    public void wentToBackground();
  }

}
