package com.quatadex.android.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatadex.android.protocol.model.Version;

import java.util.ArrayList;
import java.util.List;

public final class SystemMy {
    public static String getApplicationName(Context context, String packageName) {
        // Null or empty names are returned unchanged, without a PackageManager lookup.
        if (packageName == null || packageName.length() == 0) {
            return packageName;
        }

        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(packageName, 0);
        } catch (final NameNotFoundException e) {
            ai = null;
        }

        // Falls back to the package name when the package is not installed.
        return ai != null ? packageManager.getApplicationLabel(ai).toString() : packageName;
    }

    public static int getApplicationIconId(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final NameNotFoundException e) {
            // Returns 0, which is never a valid resource id, so callers can test for it.
            return 0;
        }

        return ai.icon;
    }

    public static Version getApplicationVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The display string is built from versionCode, not versionName: code 42 gives "v42".
            // Failure yields 0 and "(Unknown)".
            return new Version(packageInfo.versionCode, "v" + Integer.toString(packageInfo.versionCode));
        } catch (NameNotFoundException e) {
            return new Version(0, "(Unknown)");
        }
    }

    /**
     * Unregisters the specified <tt>BroadcastReceiver</tt> from the specified <tt>Context</tt>.
     * This method does not throw an exception if the receiver is not currently registered.
     *
     * @param context  for performing the unregistration. Must not be <code>null</code>.
     * @param receiver the receiver which shall be unregistered. Must not be <code>null</code>.
     * @throws IllegalArgumentException if <code>context</code> and/or <code>receiver</code>
     *                                  is <code>null</code>.
     */
    public static void unregisterReceiverSafely(Context context,
                                                BroadcastReceiver receiver) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        if (receiver == null) {
            throw new IllegalArgumentException("Receiver must not be null");
        }

        // Catches every Exception, not only the unregistered-receiver case.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            // This may happen, if an attempt is made to unregister a not currently registered filter.
            // This can be ignored.
        }
    }

    /**
     * Creates an Intent to navigate back to the specified package.
     * Returns null if the specified package is currently not running.
     *
     * @param context     to use for obtaining the required Intent
     * @param packageName the name of the package
     * @return an Intent to start the specified Activity,
     * or null if specified package is currently not running
     */
    public static Intent createSwitchbackIntent(Context context,
                                                String packageName) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null or empty");
        }

        if (packageName == null || packageName.length() == 0) {
            throw new IllegalArgumentException("Package name must not be null or empty");
        }

        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the five most recent tasks are scanned. A package further back yields null.
        final List<RunningTaskInfo> tasks = am.getRunningTasks(5);
        if (tasks == null) {
            return null;
        }

        ComponentName componentName = null;
        for (final RunningTaskInfo task : tasks) {
            // The first task whose base activity belongs to the package wins. Its top activity is
            // targeted, so the user returns to the screen last shown.
            if (task.baseActivity.getPackageName().equals(packageName)) {
                componentName = task.topActivity;
                break;
            }
        }

        if (componentName == null) {
            return null;
        }

        final Intent intent = new Intent();
        intent.setComponent(componentName);
        // Brings an existing instance of the activity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Searches for all sub-views of <tt>view</tt> which are instances of the class <tt>viewClass</tt>.
     *
     * @param view      specifies the view in which is searched.
     * @param viewClass species the class whose instances are searched.
     * @return a list holding all instances of class <tt>viewClass</tt> which could be found
     * in <tt>view</tt>.
     */
    public static List findViewsByClass(View view, Class viewClass) {
        if (view == null) {
            throw new IllegalArgumentException("View must not be null");
        }

        if (viewClass == null) {
            throw new IllegalArgumentException("View class must not be null");
        }

        final List viewList = new ArrayList();
        // A ViewGroup is only descended into; it is never added itself, even when it matches
        // viewClass.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            final int viewCount = viewGroup.getChildCount();
            for (int i = 0; i < viewCount; i++) {
                final View child = viewGroup.getChildAt(i);
                viewList.addAll(findViewsByClass(child, viewClass));
            }
        } else if (viewClass.isInstance(view)) {
            viewList.add(view);
        }
        return viewList;
    }

    /**
     * Resizes the specified list view to the height of its elements so that
     * no scrolling is needed.
     *
     * @param listView the list view to adjust in height.
     */
    public static void adjustListViewHeight(ListView listView) {
        int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            // no content to adjust in height
            return;
        }

        // Items are measured against the list's current width, with height left unspecified so
        // each reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so each item view is built afresh just for measuring.
            View listItem = adapter.getView(i, null, listView);
            if (listItem != null) {
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between items, so there is one fewer than the item count. Example: four
        // items of 50 px with 2 px dividers give 200 + 6 = 206.
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
