/*
 * Runs a login for a given email and password on a new low-priority background thread and hands
 * the client's response to postResult on that thread. login stores the credentials in fields that
 * run reads, so they must be set before the thread starts.
 */
package com.quatadex.android.session;

import android.content.Context;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.protocol.login.LoginResponse;

public class LoginHandler implements Runnable {

    private static final String TAG = LoginHandler.class.getSimpleName();

    protected Context mContext;

    private AbstractClient client;

    protected String email;

    private String password;

    public LoginHandler(Context context, AbstractClient client) {
        mContext = context;
        this.client = client;
    }

    public void login(String email, String password) {
        LibLog.v(TAG, "Logging in as " + email);
        this.email = email;
        this.password = password;
        Thread thread = new Thread(this);
        thread.setName("QuataDexLogin");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        LoginResponse response = client.login(mContext, email, password);
        postResult(mContext, response);
    }

    /**
     * Hook for subclasses, called on the login thread; QaLoginHandler overrides it to move the
     * result onto its Handler's thread.
     */
    void postResult(final Context context, final LoginResponse response) {

    }
}
