/*
 * Offers a persistent report-a-problem notification and keeps the shake detector on only while it
 * is shown. show posts it, registers this as receiver for its tap broadcast and listens for
 * lifecycle changes. On background the notification and receiver are removed, and on foreground
 * they are rebuilt. A tap opens the report dialog, and hide undoes all three steps.
 */
package com.quatadex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.dialog.ReportDialogWrapper;
import com.quatadex.android.util.ShakeDetector;
import com.quatadex.android.util.SystemMy;
import com.quatadex.android.util.monitor.ActivityLifecycleMonitor;
import com.quatadex.android.util.monitor.WindowManagerWrapper;

public class ReportNotification extends BaseNotification {
    private static final String TAG = ReportNotification.class.getSimpleName();
    public static final String PROBLEM_ACTION = TAG + "/REPORT";
    public static final int ID = 411567;
    private Context mContext;

    ReportDialogWrapper reportDialogWrapper;
    NotificationManager notificationManager;
    ActivityLifecycleMonitor mActivityLifecycleMonitor;

    public ReportNotification(Context context) {
        mContext = context;
        mActivityLifecycleMonitor = new ActivityLifecycleMonitor(mContext, new WindowManagerWrapper(mContext));
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts disabled so shaking does nothing until show enables it.
        ShakeDetector.getInstance(mContext).disable(); //turn off shake detector
        reportDialogWrapper = new ReportDialogWrapper(mContext);
    }

    public void show() {
        attachNotification();
        ShakeDetector.getInstance(mContext).enable();
        mActivityLifecycleMonitor.register(this);
    }

    public void hide() {
        detachNotification();
        ShakeDetector.getInstance(mContext).disable();
        mActivityLifecycleMonitor.unregister(this);
    }

    Notification createNotification() {
        Notification notification = new Notification();
        notification.icon = SystemMy.getApplicationIconId(mContext);
        notification.contentIntent = getReportProblemAction();
        // withUTest true picks quatadex_notification_text_report, false the with_feedback variant.
        String text = mContext.getString(MyApplication.mConfiguration.withUTest ? R.string.quatadex_notification_text_report : R.string.quatadex_notification_text_report_with_feedback);
        notification.tickerText = text;
        // The same PendingIntent serves as contentIntent and as the tap action.
        notification.setLatestEventInfo(mContext, MyApplication.appInfo.getFullName(), text, notification.contentIntent);
        return notification;
    }

    private PendingIntent getReportProblemAction() {
        Intent i = new Intent(PROBLEM_ACTION);
        // Matches the category added in attachNotification, tying the tap broadcast to the
        // receiver registered there.
        i.addCategory(mContext.getPackageName());
        return PendingIntent.getBroadcast(mContext, 0, i, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With withUTest a bug report starts at once; otherwise ReportDialog lets the user choose.
        reportDialogWrapper.show(true);
    }

    void attachNotification() {
        // Rebuilt on each attach because wentToForeground calls this after wentToBackground has
        // unregistered the receiver.
        IntentFilter intentFilter = new IntentFilter(PROBLEM_ACTION);
        intentFilter.addCategory(mContext.getPackageName());
        // Registered once however often this runs, so one tap opens one report.
        SystemMy.unregisterReceiverSafely(mContext, this);
        mContext.registerReceiver(this, intentFilter);
        // Posted after the receiver is registered, so the tap action has a listener once it is
        // visible.
        notificationManager.notify(ID, createNotification());
    }

    private void detachNotification() {
        notificationManager.cancel(ID);
        SystemMy.unregisterReceiverSafely(mContext, this);
    }

    @Override
    public void wentToForeground() {
        attachNotification();
    }

    @Override
    public void wentToBackground() {
        // The lifecycle registration stays, so a later foreground re-attaches; only hide ends it.
        detachNotification();
    }
}
