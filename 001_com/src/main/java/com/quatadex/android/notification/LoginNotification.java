/*
 * Posts a login notification, then replaces it with an auto-login one whose tap reopens the login
 * dialog. setIdentifyResponse stores a response, and update(username) puts it into the posted
 * notification, registers this as receiver for the tap broadcast and remembers the name. Through
 * the lifecycle monitor, the notification and receiver are dropped on background and restored on
 * foreground. hide removes both and ends the monitor registration.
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
import com.quatadex.android.common.AppInfo;
import com.quatadex.android.dialog.LoginDialogWrapper;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.util.SystemMy;
import com.quatadex.android.util.monitor.ActivityLifecycleMonitor;
import com.quatadex.android.util.monitor.WindowManagerWrapper;


public class LoginNotification extends BaseNotification {
    private static final String TAG = LoginNotification.class.getSimpleName();
    static final String LOGIN_ACTION = TAG + "/LOGIN";
    static final String LOGIN_ACTION_EXTRAS = TAG + "/LOGIN_EXTRA";
    /**
     * One ID for every post, so the auto-login text from update replaces the login text from show
     * instead of adding a second entry.
     */
    static final int ID = 352538;
    private Context mContext;

    private AppInfo appInfo;

    ActivityLifecycleMonitor mActivityLifecycleMonitor;
    NotificationManager notificationManager;

    IdentifyResponse lastResponse;
    /**
     * Copy of lastResponse taken when update posts, so a later setIdentifyResponse changes what a
     * tap opens only after update runs again.
     */
    IdentifyResponse notifiedResponse;
    Notification lastNotification;
    IntentFilter lastIntentFilter;
    String lastUsername;

    public LoginNotification(Context context) {
        mContext = context;
        notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        appInfo = MyApplication.appInfo;
        mActivityLifecycleMonitor = new ActivityLifecycleMonitor(context, new WindowManagerWrapper(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the snapshot, not the intent's JSON extra; it stays null until update has posted,
        // and then the broadcast is ignored.
        IdentifyResponse identifyResponse = notifiedResponse;
        if (identifyResponse == null) {
            return;
        }
        new LoginDialogWrapper().show(context, identifyResponse);
    }

    public void setIdentifyResponse(IdentifyResponse notificationIdentify) {
        this.lastResponse = notificationIdentify;
    }

    public void show() {
        // Until update runs, the tap action is an empty broadcast carrying no login data.
        Notification notification = new Notification(SystemMy.getApplicationIconId(mContext), null, System.currentTimeMillis());
        notification.tickerText = mContext.getString(R.string.quatadex_notification_text_login);
        notification.setLatestEventInfo(
                mContext,
                appInfo.getFullName(),
                mContext.getString(R.string.quatadex_notification_text_login),
                getNullAction());
        lastNotification = notification;
        notificationManager.notify(ID, lastNotification);
        // lastIntentFilter is still null here, so wentToForeground only reposts the notification
        // until update registers a receiver.
        mActivityLifecycleMonitor.register(this);
    }

    public void update(String username) {
        // The no-argument update returns here until a name has been passed once, since
        // lastUsername starts null.
        if(lastResponse == null || username == null){
            return;
        }
        Notification notification = new Notification(SystemMy.getApplicationIconId(mContext), null, System.currentTimeMillis());
        String text = mContext.getString(R.string.quatadex_notification_text_auto_login, username);
        notification.tickerText = text;
        notification.setLatestEventInfo(
                mContext,
                appInfo.getFullName(),
                text,
                getLoginAction(lastResponse));
        lastNotification = notification;
        notifiedResponse = lastResponse;
        notificationManager.notify(ID, lastNotification);
        lastIntentFilter = getIntentFilter();
        // Registered once however often update or wentToForeground runs, so one tap opens one dialog.
        SystemMy.unregisterReceiverSafely(mContext, this);
        mContext.registerReceiver(this, lastIntentFilter);
        mActivityLifecycleMonitor.register(this);
        // Kept so update() rebuilds the same text, for example after a new response is set.
        lastUsername = username;
    }

    public void update() {
        update(lastUsername);
    }

    public void hide() {
        notificationManager.cancel(ID);
        SystemMy.unregisterReceiverSafely(mContext, this);
        mActivityLifecycleMonitor.unregister(this);
    }

    PendingIntent getNullAction(){
        Intent i = new Intent();
        return PendingIntent.getBroadcast(mContext, 0, i, 0);
    }

    PendingIntent getLoginAction(IdentifyResponse identify) {
        Intent i = new Intent(LOGIN_ACTION);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the tap
        // carries the latest response JSON.
        i.putExtra(LoginNotification.LOGIN_ACTION_EXTRAS, identify.toJson());
        return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    IntentFilter getIntentFilter() {
        String packageName = mContext.getPackageName();
        IntentFilter intentFilter = new IntentFilter(LOGIN_ACTION);
        // The package-name category does not block the uncategorized login broadcast, since a
        // filter may list categories the intent lacks.
        intentFilter.addCategory(packageName);
        return intentFilter;
    }

    @Override
    public void wentToForeground() {
        notificationManager.notify(ID, lastNotification); //re-starts the notification if previously hidden when going to background
        if(lastIntentFilter != null){
            SystemMy.unregisterReceiverSafely(mContext, this);
            mContext.registerReceiver(this, lastIntentFilter);
        }
    }

    @Override
    public void wentToBackground() {
        // The monitor registration stays, so the next wentToForeground restores the notification
        // and, once update has run, the receiver.
        notificationManager.cancel(ID);
        SystemMy.unregisterReceiverSafely(mContext, this);
    }
}
