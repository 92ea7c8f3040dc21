/*
 * Shows an update notification that opens the update link when tapped. show with a version and URL
 * builds and keeps the notification. The no-argument show reposts the kept one and registers for
 * lifecycle callbacks, which cancel it on background and repost it on foreground. hide cancels it
 * and stops the callbacks but keeps the built notification for a later show.
 */
package com.quatadex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.util.Network;
import com.quatadex.android.util.SystemMy;
import com.quatadex.android.util.monitor.ActivityLifecycleMonitor;
import com.quatadex.android.util.monitor.WindowManagerWrapper;

public class UpdateNotification extends BaseNotification {

    static final int ID = 674151;

    Context mContext;
    ActivityLifecycleMonitor mActivityLifecycleMonitor;

    NotificationManager notificationManager;

    /**
     * Null until the first show with a version; show() then returns without posting.
     */
    Notification lastNotification;

    public UpdateNotification(Context context) {
        mContext = context;
        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mActivityLifecycleMonitor = new ActivityLifecycleMonitor(context, new WindowManagerWrapper(context));
    }

    public void show(Version version, String url) {
        lastNotification = createNotification(version, url);
        show();
    }

    public void show() {
        if(lastNotification == null){
            return;
        }
        notificationManager.notify(ID, lastNotification);
        mActivityLifecycleMonitor.register(this);
    }

    public void hide() {
        notificationManager.cancel(ID);
        mActivityLifecycleMonitor.unregister(this);
    }

    Notification createNotification(Version version, String url) {
        String title = mContext.getString(R.string.quatadex_notification_update_title, MyApplication.appInfo.getName());
        // Fills the format with the version number, then its name.
        String text = mContext.getString(R.string.quatadex_notification_update_text, version.getNumber(), version.getName());
        Notification notification = new Notification(SystemMy.getApplicationIconId(mContext), null, System.currentTimeMillis());
        notification.tickerText = mContext.getString(R.string.quatadex_notification_update_ticker);
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(mContext, title, text, getUpdateAction(url));
        return notification;
    }

    public PendingIntent getUpdateAction(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Network.getUri(url));
        // Starts an activity to view the URI instead of sending a broadcast, so this class needs
        // no receiver registration.
        return PendingIntent.getActivity(mContext, 0, i, 0);
    }

    @Override
    public void wentToForeground() {
        notificationManager.notify(ID, lastNotification);
    }

    @Override
    public void wentToBackground() {
        notificationManager.cancel(ID);
    }
}
