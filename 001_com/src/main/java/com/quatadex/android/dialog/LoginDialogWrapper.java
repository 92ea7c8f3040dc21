package com.quatadex.android.dialog;

import android.content.Context;

import com.quatadex.android.MyApplication;
import com.quatadex.android.protocol.identify.IdentifyResponse;

public class LoginDialogWrapper {

    public void show(Context context, IdentifyResponse response) {
        LoginDialog dialog = null;
        // An empty user list from the identify response gives the password form (with the
        // forgot-passcode page for a beta key); otherwise quick login offers those users.
        if (response.getUsers().isEmpty() && MyApplication.mConfiguration.betaEnabled) {
            dialog = new BetaPasswordLoginDialog(context);
        } else if (response.getUsers().isEmpty()) {
            dialog = new PasswordLoginDialog(context);
        } else {
            dialog = new QuickLoginDialog(context);
        }
        dialog.setIdentifyResponse(response);
        dialog.show();
    }
}
