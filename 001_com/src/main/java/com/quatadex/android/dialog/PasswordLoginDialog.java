/*
 * Login dialog built around a LoginDialogPasswordAuthView. After show() it registers itself as the
 * view's login interface, so form clicks reach LoginDialog.login. Login results and state saving
 * are forwarded to that view.
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.quatadex.android.R;
import com.quatadex.android.protocol.login.LoginResponse;

@SuppressLint("ViewConstructor")
public class PasswordLoginDialog extends LoginDialog {

    private LoginDialogPasswordAuthView loginDialogPasswordAuthView;

    public PasswordLoginDialog(Context context) {
        this(context, R.layout.quatadex_login_normal);
    }

    protected PasswordLoginDialog(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    public void show() {
        super.show();
        loginDialogPasswordAuthView = (LoginDialogPasswordAuthView) findViewById(R.id.quatadex_login_dialog_password_auth_view);
        loginDialogPasswordAuthView.setLoginInterface(this);
    }

    @Override
    public void onLoginFinished(Context context, LoginResponse.Status status) {
        // The parent dismisses on OK first; the view then shows the result for the status.
        super.onLoginFinished(context, status);
        loginDialogPasswordAuthView.processAuthResult(status);
    }

    @Override
    protected Bundle saveState() {
        // Saved state is entirely the auth view's bundle; subclasses add their own keys to it.
        return loginDialogPasswordAuthView.saveState();
    }

    @Override
    protected void restoreState(Bundle bundle) {
        loginDialogPasswordAuthView.restoreState(bundle);
    }
}
