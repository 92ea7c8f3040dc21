/*
 * Drives the email and password login form inside a login dialog. The login button stays disabled
 * until both fields have text. A click hands the entries to the LoginDialogInterface set by the
 * owner, then fades in a loading page. When the owner reports the result, processAuthResult maps
 * the status to an error message, shows it in the error box and hides the loading page. saveState
 * and restoreState carry field contents, focus and the error across a state save.
 */
package com.quatadex.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.protocol.login.LoginResponse;

public class LoginDialogPasswordAuthView extends FrameLayout implements View.OnClickListener {

    private static final String PASSWORD_KEY = "password";
    private static final String EMAIL_KEY = "email";
    private static final String ERROR_KEY = "error";
    private static final String ERROR_BOX = "error_box";
    private static final String EMAIL_FOCUS_KEY = "email_focus";
    private static final String PASSWORD_FOCUS_KEY = "password_focus";
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginBtn;
    private View anonymousBtn;
    private LoginDialogInterface loginInterface = null;
    private View loadingPage;
    private Animation animationFadeOut;
    private Animation animationFadeIn;
    private LoginErrorBox errorContainer;
    /**
     * Resource id of the last error shown; -1 means none. It is saved so the error can be shown
     * again after a restore.
     */
    int errorTextId = -1;

    public LoginDialogPasswordAuthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoginDialogPasswordAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emailEditText = (EditText) findViewById(R.id.quatadex_login_email_edit);
        passwordEditText = (EditText) findViewById(R.id.quatadex_login_password_edit);
        loginBtn = (Button) findViewById(R.id.quatadex_login_btn_login);
        anonymousBtn = findViewById(R.id.quatadex_login_btn_anon_login);
        loadingPage = findViewById(R.id.quatadex_login_loading_page);
        errorContainer = (LoginErrorBox) findViewById(R.id.quatadex_login_error_container);
        // Layout-editor previews skip init, which reads app configuration and stored credentials.
        if (!isInEditMode()) {
            init();
        }
    }

    void init() {
        loginBtn.setEnabled(false);

        TextWatcher textWatcher = new LoginDialogTextWatcher(emailEditText, passwordEditText, loginBtn);

        // The watchers are attached before the fields are prefilled, so setText below also runs
        // the watcher and enables the button when both stored values are present.
        emailEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.quatadex_login_fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(getContext(),  R.anim.quatadex_login_fadein);

        if (!TextUtils.isEmpty(MyApplication.mConfiguration.defaultUser)) {
            emailEditText.setText(MyApplication.mConfiguration.defaultUser);
        }
        loginBtn.setOnClickListener(this);
        anonymousBtn.setOnClickListener(this);
        if (MyApplication.mConfiguration.withUTest) {
            anonymousBtn.setVisibility(GONE);
        }

        // The stored username is applied after the configured default user, so it wins when both
        // are set.
        if(!TextUtils.isEmpty(AuthStorage.getInstance(getContext()).getUsername())){
            emailEditText.setText(AuthStorage.getInstance(getContext()).getUsername());
        }
        if(!TextUtils.isEmpty(AuthStorage.getInstance(getContext()).getPassword())){
            passwordEditText.setText(AuthStorage.getInstance(getContext()).getPassword());
        }
    }

    public void onClick(View view) {
        if (view == loginBtn) {
            // loginInterface starts out null, so setLoginInterface must be called before any
            // click.
            loginInterface.login(emailEditText.getText(), passwordEditText.getText());
        }
        if (view == anonymousBtn) {
            // Anonymous login sends a fixed email with a null password.
            loginInterface.login("anonymous@login.example", null);
        }
        // The loading page is shown for either button and stays up until processAuthResult hides
        // it.
        loadingPage.setVisibility(View.VISIBLE);
        loadingPage.startAnimation(animationFadeIn);
    }

    public void setLoginInterface(LoginDialogInterface loginInterface) {
        this.loginInterface = loginInterface;
    }

    public void processAuthResult(LoginResponse.Status status) {
        switch (status) {
            // BAD_CREDENTIALS and BAD_ENVIRONMENT get their own messages; every other status maps
            // to the unknown-error text.
            case BAD_CREDENTIALS: errorTextId = R.string.quatadex_login_error_BAD_CREDENTIALS; break;
            case BAD_ENVIRONMENT: errorTextId = R.string.quatadex_login_error_BAD_ENVIRONMENT; break;
            default: errorTextId = R.string.quatadex_login_error_UNKNOWN;
        }
        errorContainer.showError(errorTextId);
        loadingPage.setVisibility(GONE);
        loadingPage.startAnimation(animationFadeOut);
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EMAIL_KEY, emailEditText.onSaveInstanceState());
        bundle.putParcelable(PASSWORD_KEY, passwordEditText.onSaveInstanceState());
        bundle.putBoolean(EMAIL_FOCUS_KEY, emailEditText.hasFocus());
        bundle.putBoolean(PASSWORD_FOCUS_KEY, passwordEditText.hasFocus());
        bundle.putInt(ERROR_KEY, errorTextId);
        // The box visibility is stored too, because the user can close the box while errorTextId
        // stays set.
        bundle.putInt(ERROR_BOX, errorContainer.getVisibility());
        return bundle;
    }

    public void restoreState(Bundle bundle) {
        emailEditText.onRestoreInstanceState(bundle.getParcelable(EMAIL_KEY));
        passwordEditText.onRestoreInstanceState(bundle.getParcelable(PASSWORD_KEY));
        if (bundle.getBoolean(EMAIL_FOCUS_KEY)) {
            emailEditText.requestFocus();
        }
        if (bundle.getBoolean(PASSWORD_FOCUS_KEY)) {
            passwordEditText.requestFocus();
        }
        errorTextId = bundle.getInt(ERROR_KEY, -1);
        // The error is redrawn without animation only if the box was VISIBLE and an id was saved.
        // For example, a box closed before saving is stored as GONE and stays hidden.
        if (bundle.getInt(ERROR_BOX) == VISIBLE && errorTextId != -1) {
            errorContainer.showErrorWithoutAnimation(errorTextId);
        }
    }
}
