/*
 * Enables a login button only while both the email field and the password field are non-empty.
 */
package com.quatadex.android.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public class LoginDialogTextWatcher implements TextWatcher {

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginBtn;

    public LoginDialogTextWatcher(EditText emailEditText, EditText passwordEditText, Button loginBtn) {
        this.emailEditText = emailEditText;
        this.passwordEditText = passwordEditText;
        this.loginBtn = loginBtn;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //nop
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields are read directly instead of s, so one watcher instance serves both fields.
        // For example, email "a" with an empty password keeps the button disabled, and typing any
        // password character enables it.
        boolean emailNotEmpty = !TextUtils.isEmpty(emailEditText.getText());
        boolean passwordNotEmpty = !TextUtils.isEmpty(passwordEditText.getText());
        loginBtn.setEnabled(emailNotEmpty && passwordNotEmpty);
    }

    public void afterTextChanged(Editable editable) {
        //nop
    }
}
