/*
 * Base for login dialogs: it shows the app version, forwards credentials to a QaLoginHandler and
 * closes when the handler reports an OK status. login() stores the credentials, registers this
 * dialog as the finish listener and starts the request. onLoginFinished dismisses on OK and leaves
 * other statuses to subclasses. Dismissing refreshes the notifications and passes the identify
 * response's splash message to a welcome dialog, so setIdentifyResponse must be called first.
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.widget.TextView;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.common.User;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.session.QaLoginHandler;

@SuppressLint("ViewConstructor")
public class LoginDialog extends QuataDexDialog implements LoginDialogInterface, QaLoginHandler.OnLoginFinishedListener {

    private Version appVersion = MyApplication.appInfo.getVersion();
    protected IdentifyResponse identifyResponse;
    protected CharSequence username;
    protected CharSequence password;
    private QaLoginHandler loginHandler;
    private WelcomeDialog welcomeDialog;

    private TextView txvAppVersion;

    public LoginDialog(Context context, int layoutResId) {
        super(context, layoutResId);
        setDismissOnClickOutside(false);
        loginHandler = new QaLoginHandler(context, MyApplication.mClient);
        welcomeDialog = new WelcomeDialog(context);
    }

    public void setIdentifyResponse(IdentifyResponse response) {
        identifyResponse = response;
    }

    @Override
    public void show() {
        super.show();
        Notifier.getInstance(getContext()).clearNotifications();
        txvAppVersion = (TextView) findViewById(R.id.quatadex_login_app_version);
        // The version text is set only when the current layout contains the view.
        if (txvAppVersion != null) {
            String appVersionText = getContext().getString(R.string.quatadex_login_app_version,
                    appVersion.getName(),
                    appVersion.getNumber());
            txvAppVersion.setText(appVersionText);
        }
    }

    @Override
    public void onBackPressed() {
        // A non-empty user in the active session means someone is logged in, so back only closes
        // the dialog.
        if (!TextUtils.isEmpty(MyApplication.mClient.getActiveSession().getSessionInfo().getUser())) {
            dismiss();
        } else {
            //kill process if not logged in, once its notifications are cleared
            Notifier.getInstance(getContext()).clearNotifications();
            Process.killProcess(Process.myPid());

        }
    }

    void performQuickLogin(User user) {
        // Quick login sends the chosen user's email with a null password.
        login(user.getEmail(), null);
    }

    public void login(CharSequence username, CharSequence password) {
        this.username = username;
        this.password = password;
        // The listener is set again on every call, before the request starts.
        loginHandler.setOnLoginFinishedListener(this);
        loginHandler.login(String.valueOf(username), String.valueOf(password));
    }

    @Override
    public void dismiss() {
        Notifier.getInstance(getContext()).updateLoginNotification();
        Notifier.getInstance(getContext()).setReportNotification();
        Notifier.getInstance(getContext()).showUpdateNotification();
        super.dismiss();
        welcomeDialog.setMessage(identifyResponse.getSplashMessage());
    }

    public void onLoginFinished(Context context, LoginResponse.Status status) {
        // Any status other than OK leaves the dialog open.
        if (status == LoginResponse.Status.OK) {
            dismiss();
        }
    }
}
