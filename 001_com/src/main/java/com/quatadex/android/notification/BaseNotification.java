/*
 * Common base for the status bar notifications: a broadcast receiver that ignores broadcasts by
 * default and takes activity lifecycle callbacks.
 */
package com.quatadex.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatadex.android.util.monitor.ActivityLifecycleMonitorInterface;

public abstract class BaseNotification extends BroadcastReceiver implements ActivityLifecycleMonitorInterface.CallbackListener {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
