package com.quatadex.android.util.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class wrapping system WindowManager
 */
public class WindowManagerWrapper {

  private WindowManager windowManager;

  public WindowManagerWrapper(Context context) {
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  /**
   * Counts root views that are VISIBLE and belong to an Activity (see activityOf). If reflection
   * fails this is 0.
   */
  public int getRunningActivities() {
    int currentActivities = 0;
    List<View> views = extractViewsFromWindow();
    for (View v : views) {
      if (activityOf(v) != null && View.VISIBLE == v.getVisibility()) {
        currentActivities++;
      }
    }
    return currentActivities;
  }

  /**
   * Returns the first visible Activity-backed root view's activity, or null if there is none.
   */
  public Activity getRunningActivity() {
    int currentActivities = 0;
    List<View> views = extractViewsFromWindow();
    for (View v : views) {
      if (activityOf(v) != null && View.VISIBLE == v.getVisibility()) {
        return activityOf(v);
      }
    }
    return null;
  }

  /**
   * The activity of a root view, or null. Since Android 7 an activity's decor view has a context
   * of its own, and the activity is found under the wrappers of the decor's content. Only activity
   * windows are looked into, so dialogs still do not count.
   */
  private static Activity activityOf(View root) {
    Context context = root.getContext();
    if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0
        && root.getLayoutParams() instanceof WindowManager.LayoutParams
        && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
      context = ((ViewGroup) root).getChildAt(0).getContext();
      while (!(context instanceof Activity) && context instanceof ContextWrapper) {
        context = ((ContextWrapper) context).getBaseContext();
      }
    }
    return context instanceof Activity ? (Activity) context : null;
  }

  /**
   * Reads the window manager's root views by reflection, through a delegate field mGlobal or
   * mWindowManager. Any reflection failure yields an empty list instead of an exception.
   */
  public List extractViewsFromWindow() {
    List viewList;
    Object windowManagerGlobal = null;
    Field[] fields = windowManager.getClass().getDeclaredFields();
    Field windowManagerGlobalField = null;
    try {
      for (Field field: fields) {
        if ("mGlobal".equals(field.getName())) {
          windowManagerGlobalField = windowManager.getClass().getDeclaredField("mGlobal");
          break;
        } else if ("mWindowManager".equals(field.getName())) {
          windowManagerGlobalField = windowManager.getClass().getDeclaredField("mWindowManager");
          break;
        }
      }
    } catch (NoSuchFieldException e) {
    }
    if (null == windowManagerGlobalField) {
      // no delegate field: the views live on the window manager itself
      windowManagerGlobal = windowManager;
    } else {
      windowManagerGlobalField.setAccessible(true);
      try {
        windowManagerGlobal = windowManagerGlobalField.get(windowManager);
      } catch (IllegalAccessException e) {
        return new ArrayList();
      }
    }
    try {
      Field viewsField = windowManagerGlobal.getClass().getDeclaredField("mViews");
      viewsField.setAccessible(true);
      // Above SDK 18 mViews is a List; on older releases it is a View array.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // This is the window manager's own list, not a copy.
        viewList = (List<View>) (viewsField.get(windowManagerGlobal));
      } else {
        View[] views = (View[]) (viewsField.get(windowManagerGlobal));
        if (null == views) {
          viewList = new ArrayList();
        } else {
          // Arrays.asList returns a fixed-size view backed by the array.
          viewList = Arrays.asList(views);
        }
      }
      return viewList;
    } catch (NoSuchFieldException e) {
      return new ArrayList();
    } catch (IllegalAccessException e) {
      return new ArrayList();
    }
  }
}
