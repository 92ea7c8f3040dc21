/*
 * Extends the background login with UI work: the response is posted to a Handler, and there a
 * successful login may kill the process when permission is NONE, updates the notifications and
 * announces any available update. Every response, successful or not, then goes to the finished
 * listener.
 */
package com.quatadex.android.session;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.quatadex.android.R;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.model.Permission;
import com.quatadex.android.protocol.model.Update;

public class QaLoginHandler extends LoginHandler {

    /**
     * Bound to the Looper of the thread that runs the constructor, so that thread must have one,
     * usually the main thread.
     */
    private Handler uiHandler;

    public interface OnLoginFinishedListener {

        void onLoginFinished(Context context, LoginResponse.Status status);

        OnLoginFinishedListener NULL = new OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(Context context, LoginResponse.Status status) {
            }
        };
    }

    OnLoginFinishedListener finishedListener = OnLoginFinishedListener.NULL;

    public QaLoginHandler(Context context, AbstractClient client) {
        super(context, client);
        uiHandler = new Handler();
    }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    public void setOnLoginFinishedListener(OnLoginFinishedListener listener) {
        if (listener != null) {
            this.finishedListener = listener;
        }
    }

    @Override
    void postResult(final Context context, final LoginResponse response) {
        super.postResult(context, response);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleLoginResult(context, response);
            }
        });
    }

    void handleLoginResult(Context context, LoginResponse response) {
        if (response.status == LoginResponse.Status.OK) {
            handleLoginSuccess(response);
        }
        // Runs after success handling and for any status, so listeners see failures as well.
        dispatchLoginFinished(context, response);
    }

    void dispatchLoginFinished(Context context, LoginResponse response) {
        finishedListener.onLoginFinished(context, response.status);
    }

    void handleLoginSuccess(LoginResponse loginResponse) {
        // Permission NONE shows the blocked toast and ends this process via killSwitch.
        if (loginResponse.bootstrap.permission == Permission.NONE) {
            killSwitch();
        }
        adjustRegularNotification();
        handlePossibleUpdates(loginResponse);
    }

    private void killSwitch() {
        final Toast toastMsg = Toast.makeText(mContext, R.string.quatadex_toast_application_blocked, Toast.LENGTH_SHORT);
        toastMsg.show();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    void handlePossibleUpdates(LoginResponse loginResponse) {

        // Shows both a notification and a toast naming the recommended version when the update
        // reports one.
        Update update = loginResponse.bootstrap.getUpdate();
        if (update.hasUpdate()) {
            Notifier.getInstance(mContext).showUpdateNotification(update);
            String toastForUpdate = mContext.getString(R.string.quatadex_toast_recommended_update, update.version.getName());
            Toast.makeText(mContext, toastForUpdate, Toast.LENGTH_SHORT).show();
        }
    }

    private void adjustRegularNotification() {
        Notifier.getInstance(mContext).updateLoginNotification(email);
        Notifier.getInstance(mContext).setReportNotification();
    }
}
