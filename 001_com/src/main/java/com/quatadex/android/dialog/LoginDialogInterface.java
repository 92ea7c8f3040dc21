/*
 * Callback that a login form invokes with the entered username and password.
 */
package com.quatadex.android.dialog;

public interface LoginDialogInterface {

    LoginDialogInterface EMPTY = new LoginDialogInterface() {
        public void login(CharSequence username, CharSequence password) {}
    };

    void login(CharSequence username, CharSequence password);
}
