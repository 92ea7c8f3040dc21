/*
 * Tracks how many activities are resumed and tells registered listeners when the app moves to the
 * foreground or background. The counter starts from the visible activity windows that
 * WindowManagerWrapper counts. After that, each resume adds one and each pause subtracts one, and
 * every change schedules a check 500 ms later on one scheduler thread. That same thread runs
 * listener registration and removal, so all the shown reads and changes of the listener list
 * happen on it.
 */
package com.quatadex.android.util.monitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.notification.BaseNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleMonitor
    implements Application.ActivityLifecycleCallbacks, ActivityLifecycleMonitorInterface {

  volatile int activityCounter;
  List callbackListeners = new ArrayList();
  /**
   * Reads the counter when it runs, not when it was scheduled, so listeners get wentToForeground
   * only if some activity is still resumed 500 ms after a resume.
   */
  Runnable foregroundRunnable = new Runnable() {
    @Override
    public void run() {
      if (activityCounter > 0) {
        for (ActivityLifecycleMonitorInterface.CallbackListener listener : (List<ActivityLifecycleMonitorInterface.CallbackListener>) callbackListeners) {
          listener.wentToForeground();
        }
      }
    }
  };
  /**
   * The counter is read 500 ms after a pause, so switching activities (1 to 0 and back to 1 within
   * that time) sends no wentToBackground call.
   */
  Runnable backgroundRunnable = new Runnable() {
    @Override
    public void run() {
      if (activityCounter == 0) {
        for (ActivityLifecycleMonitorInterface.CallbackListener listener : (List<ActivityLifecycleMonitorInterface.CallbackListener>) callbackListeners) {
          listener.wentToBackground();
        }
      }
    }
  };
  ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  public ActivityLifecycleMonitor(final Context context, WindowManagerWrapper windowManagerWrapper) {
    activityCounter = windowManagerWrapper.getRunningActivities();
    LibLog.d("QuataDex", "Starting with " + activityCounter + " activities");
    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  public void onActivityStarted(Activity activity) {

  }

  public void onActivityResumed(Activity activity) {
    incrementCounter();
  }

  public void onActivityPaused(Activity activity) {
    decrementCounter();
  }

  public void onActivityStopped(Activity activity) {

  }

  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  public void onActivityDestroyed(Activity activity) {
  }

  /**
   * synchronized keeps each read-modify-write of the counter whole when callers race; volatile
   * alone does not make ++ atomic.
   */
  synchronized void incrementCounter() {
    activityCounter++;
    scheduler.schedule(foregroundRunnable, 500, TimeUnit.MILLISECONDS);
  }

  synchronized void decrementCounter() {
    activityCounter--;
    scheduler.schedule(backgroundRunnable, 500, TimeUnit.MILLISECONDS);
  }

  @Override
  public void register(CallbackListener listener) {
    scheduler.schedule(new RegisterTask(listener), 0, TimeUnit.MILLISECONDS);
  }

  @Override
  public void unregister(CallbackListener listener) {
    scheduler.schedule(new UnregisterTask(listener), 0, TimeUnit.MILLISECONDS);
  }

  class UnregisterTask implements Runnable {

    final ActivityLifecycleMonitorInterface.CallbackListener listener;

    UnregisterTask(ActivityLifecycleMonitorInterface.CallbackListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      // Removing a listener that was never added changes nothing.
      callbackListeners.remove(listener);
    }
  }

  class RegisterTask implements Runnable {

    final ActivityLifecycleMonitorInterface.CallbackListener listener;

    RegisterTask(ActivityLifecycleMonitorInterface.CallbackListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      // Duplicates are ignored, and BaseNotification listeners go to the front of the list so they
      // are notified before the others.
      if (callbackListeners.contains(listener)) {
        return;
      }
      if (listener instanceof BaseNotification) {
        callbackListeners.add(0, listener);
      } else {
        callbackListeners.add(listener);
      }
    }
  }
}
