/*
 * Shows a login error message in a box that slides in. When its close button is tapped, the box
 * slides out and then hides itself.
 */
package com.quatadex.android.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatadex.android.R;

public class LoginErrorBox extends LinearLayout implements View.OnClickListener, Animation.AnimationListener {

    TextView errorText;
    View closeButton;

    public LoginErrorBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginErrorBox(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        errorText = (TextView) findViewById(R.id.quatadex_login_error_text);
        closeButton = findViewById(R.id.quatadex_login_error_close);
        closeButton.setOnClickListener(this);
    }

    public void showError(int errorTextId) {
        // Text and visibility are set first, so the slide-in animation plays on the now-visible
        // box.
        showErrorWithoutAnimation(errorTextId);
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.quatadex_slide_in));
    }

    /**
     * Also called directly by the restore path, which shows the error without sliding it in.
     */
    public void showErrorWithoutAnimation(int errorTextId) {
        errorText.setText(errorTextId);
        setVisibility(VISIBLE);
    }

    public void onClick(View view) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.quatadex_slide_out);
        // The box is set GONE only in onAnimationEnd, so it stays visible while it slides out.
        animation.setAnimationListener(this);
        startAnimation(animation);
    }

    public void onAnimationStart(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        setVisibility(GONE);
    }

    public void onAnimationRepeat(Animation animation) {

    }
}
