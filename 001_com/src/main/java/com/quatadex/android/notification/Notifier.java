/*
 * Singleton facade that owns one login, one update and one report notification and forwards each
 * call to the matching one. It is built on the first getInstance with the application context, so
 * the notifications do not hold on to an activity.
 */
package com.quatadex.android.notification;

import android.content.Context;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.protocol.model.Update;

public class Notifier {
    private static final String TAG = Notifier.class.getSimpleName();
    private static Notifier mInstance;

    ReportNotification reportNotification;
    UpdateNotification updateNotification;
    LoginNotification loginNotification;

    public static Notifier getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Notifier(context.getApplicationContext());
        }
        return mInstance;
    }

    private Notifier(Context context) {
        loginNotification = new LoginNotification(context);
        updateNotification = new UpdateNotification(context);
        reportNotification = new ReportNotification(context);
    }

    /**
     * Hides all three, which also ends their lifecycle monitor registrations.
     */
    public void clearNotifications() {
        LibLog.i(TAG, "Removing status bar notification");
        loginNotification.hide();
        updateNotification.hide();
        reportNotification.hide();
    }

    public void showLoginNotification() {
        loginNotification.show();
    }

    /**
     * Only stores the response; the login notification changes on the next updateLoginNotification
     * with a username or with no arguments.
     */
    public void updateLoginNotification(IdentifyResponse identify) {
        loginNotification.setIdentifyResponse(identify);
    }

    public void updateLoginNotification() {
        loginNotification.update();
    }

    public void updateLoginNotification(String username) {
        loginNotification.update(username);
    }

    public void cancelLoginNotification() {
        loginNotification.hide();
    }

    public void showUpdateNotification(Update update) {
        updateNotification.show(update.version, update.link);
    }

    /**
     * Reposts the last update notification; does nothing if none was built by the Update overload.
     */
    public void showUpdateNotification() {
        updateNotification.show();
    }

    public void cancelUpdateNotification() {
        updateNotification.hide();
    }

    public void setReportNotification() {
        reportNotification.show();
    }

    public void cancelReportNotification() {
        reportNotification.hide();
    }

}
