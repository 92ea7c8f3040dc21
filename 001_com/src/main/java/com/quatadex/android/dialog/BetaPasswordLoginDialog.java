/*
 * Extends the password login dialog with a second page, reached through a forgot-passcode link,
 * where the user enters an email to request a new passcode. A ViewAnimator holds both pages, with
 * child 0 for login and child 1 for the request form. Clicks, back presses and the reset result
 * move between them. Requests go through one ResetPasscodeHandler, whose result returns to
 * resetPasscodeCallback. The page index and the email text are added to the parent's saved state.
 */
package com.quatadex.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.quatadex.android.R;
import com.quatadex.android.protocol.resetpasscode.ResetPasscodeHandler;
import com.quatadex.android.protocol.resetpasscode.ResetPasscodeResponse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BetaPasswordLoginDialog extends PasswordLoginDialog implements View.OnClickListener, ResetPasscodeHandler.ResetPasscodeCallback {

    ViewAnimator forgotPasscodeViewAnimator;
    View anonymousLoginLayout;

    TextView forgotPasscodeTv;
    View requestNewPasscodeTv;
    View cancelRequestBtn;
    EditText forgotPasscodeEmail;

    ResetPasscodeHandler resetPasscodeHandler;

    public BetaPasswordLoginDialog(Context context) {
        super(context, R.layout.quatadex_beta_login_page);
        resetPasscodeHandler = new ResetPasscodeHandler(context);
    }

    @Override
    public void show() {
        // All views are looked up after super.show(), and the click, back and save/restore
        // handlers use these fields, so they rely on show() having run.
        super.show();

        anonymousLoginLayout = findViewById(R.id.quatadex_login_anonymous_layout);
        forgotPasscodeTv = (TextView) findViewById(R.id.quatadex_login_forgot_passcode);
        forgotPasscodeViewAnimator = (ViewAnimator) findViewById(R.id.quatadex_login_page_animator);

        requestNewPasscodeTv = findViewById(R.id.quatadex_forgot_passcode_action);
        cancelRequestBtn = findViewById(R.id.quatadex_forgot_passcode_action_cancel);

        forgotPasscodeEmail = (EditText) findViewById(R.id.quatadex_forgot_passcode_edit);

        EditText passwordEditText = (EditText) findViewById(R.id.quatadex_login_password_edit);
        passwordEditText.setHint(R.string.quatadex_login_beta_hint);

        anonymousLoginLayout.setVisibility(View.GONE);

        forgotPasscodeTv.setOnClickListener(this);
        requestNewPasscodeTv.setOnClickListener(this);
        cancelRequestBtn.setOnClickListener(this);

        // The forgot link is shown only when the identify response carries a non-empty
        // regenerate-passcode URL, which is the URL the request is sent to.
        if (TextUtils.isEmpty(identifyResponse.getEndpoints().regeneratePasscodeUrl)) {
            forgotPasscodeTv.setVisibility(View.GONE);
        } else {
            forgotPasscodeTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        //if forgot page is being displayed then back press will return to login page
        if (forgotPasscodeViewAnimator.getDisplayedChild() == 1) {
            forgotPasscodeViewAnimator.showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Bundle saveState() {
        Bundle bundle = super.saveState();
        // Keys "app" (displayed page index) and "forgot" (email text) go into the same bundle the
        // parent returned, so they must not clash with its keys.
        bundle.putInt("app", forgotPasscodeViewAnimator.getDisplayedChild());
        bundle.putString("forgot", forgotPasscodeEmail.getText().toString());

        return bundle;
    }

    @Override
    protected void restoreState(Bundle bundle) {
        int displayedChild = lastBundle.getInt("app");
        try {
            // ViewAnimator's private showOnly(int, boolean) is called reflectively with false to
            // switch pages without animating. mWhichChild is then set so that getDisplayedChild()
            // reports the restored page. Any reflection failure is only printed, and the email and
            // parent state are still restored.
            Method showOnlyMethod = ViewAnimator.class.getDeclaredMethod("showOnly", int.class, boolean.class);
            showOnlyMethod.setAccessible(true);
            showOnlyMethod.invoke(forgotPasscodeViewAnimator, displayedChild, false);
            Field child = ViewAnimator.class.getDeclaredField("mWhichChild");
            child.setAccessible(true);
            child.setInt(forgotPasscodeViewAnimator, displayedChild);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        forgotPasscodeEmail.setText(bundle.getString("forgot"));
        super.restoreState(bundle);

    }

    public void onClick(View view) {
        if (view == forgotPasscodeTv) {
            forgotPasscodeViewAnimator.showNext();
        } else if (view == requestNewPasscodeTv) {
            // The callback is set again on each request, and the email is sent as typed to the
            // regenerate URL from the identify response.
            resetPasscodeHandler.setResetPasscodeCallback(this);
            resetPasscodeHandler.resetPasscode(forgotPasscodeEmail.getText().toString(), identifyResponse.getEndpoints().regeneratePasscodeUrl);
        } else if (view == cancelRequestBtn) {
            forgotPasscodeViewAnimator.showPrevious();
        }
    }

    public void resetPasscodeCallback(ResetPasscodeResponse response) {
        // On failure the form stays on the request page with the typed email. On success it
        // returns to the login page first. A toast reports either outcome.
        if (response.error) {
            Toast.makeText(getContext(), R.string.quatadex_login_beta_get_passcode_failure, Toast.LENGTH_SHORT).show();
        } else {
            forgotPasscodeViewAnimator.showPrevious();
            Toast.makeText(getContext(), R.string.quatadex_login_beta_get_passcode_success, Toast.LENGTH_SHORT).show();
        }
    }
}
