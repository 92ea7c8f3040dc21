/*
 * Reacts on the UI thread to a finished identify call. With Permission.NONE it shows the disable
 * dialog and does nothing else. Otherwise it shows the login notification, then either opens the
 * login dialog when no username is stored, or logs in again with the stored username and password.
 * The nested listener receives that login's outcome: on any status other than OK it falls back to
 * the login dialog, and on OK it puts the username into the notification and enables shake
 * detection.
 */
package com.quatadex.android.logic;

import android.content.Context;

import com.quatadex.android.MyApplication;
import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.dialog.DisableAppDialog;
import com.quatadex.android.dialog.LoginDialogWrapper;
import com.quatadex.android.dialog.WelcomeDialog;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.model.Permission;
import com.quatadex.android.session.QaLoginHandler;
import com.quatadex.android.util.ShakeDetector;

public class IdentifyFinishedListener implements QaIdentifyHandler.OnIdentifyFinishedListener {
    public void onIdentifyFinished(Context context, IdentifyResponse response) {
        // An app without permission gets no notification and no login attempt.
        if (response.getBootstrap().permission == Permission.NONE) {
            displayDisableAppDialog(context);
        } else {
            addLoginNotification(context, response);
            String username = AuthStorage.getInstance(context)
                    .getUsername();
            // An empty stored username is taken as no earlier login, so the user is asked for
            // credentials instead of being logged in automatically.
            if (username.length() == 0) {
                displayLoginActivity(context, response);
            } else {
                // The listener keeps this instance and the identify response, so a failed login
                // can reopen the same login dialog that the empty-username path shows.
                IdentifyLoginFinishedListener finishedListener = new IdentifyLoginFinishedListener(
                        this, response, username);
                QaLoginHandler loginHandler = new QaLoginHandler(context,
                        MyApplication.mClient);
                loginHandler.setOnLoginFinishedListener(finishedListener);
                AuthStorage authStorage = AuthStorage.getInstance(context);
                // The outcome arrives later through finishedListener.onLoginFinished, not as a
                // return value.
                loginHandler.login(username,
                        authStorage.getPassword());
            }
        }
    }

    void displayDisableAppDialog(Context context) {
        new DisableAppDialog(context).show();
    }

    void displayLoginActivity(Context context, IdentifyResponse response) {
        LoginDialogWrapper loginWrapper = new LoginDialogWrapper();
        loginWrapper.show(context, response);
    }

    private void addLoginNotification(Context context,
                                      IdentifyResponse response) {
        Notifier.getInstance(context).updateLoginNotification(response);
        Notifier.getInstance(context).showLoginNotification();
    }

    /**
     * Carries the identify response and username from onIdentifyFinished to the login callback,
     * which receives only the context and a status.
     */
    static class IdentifyLoginFinishedListener implements
            QaLoginHandler.OnLoginFinishedListener {
        private IdentifyFinishedListener identifyListener;
        private IdentifyResponse identifyResponse;
        private String username;

        public IdentifyLoginFinishedListener(
                IdentifyFinishedListener listener, IdentifyResponse response,
                String username) {
            identifyListener = listener;
            identifyResponse = response;
            this.username = username;
        }

        public void onLoginFinished(Context context, LoginResponse.Status status) {
            // Every non-OK status is handled the same way: the user is sent to the login dialog.
            if (status != LoginResponse.Status.OK) {
                identifyListener.displayLoginActivity(context, identifyResponse);
            } else {
                Notifier.getInstance(context).updateLoginNotification(username);
                WelcomeDialog welcomeDialog = new WelcomeDialog(context);
                welcomeDialog.setMessage(identifyResponse.getSplashMessage());
                ShakeDetector.getInstance(context).enable();
            }
        }
    }
}
