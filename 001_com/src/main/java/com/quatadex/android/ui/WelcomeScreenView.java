/*
 * Finds and hands out the confirm button of the inflated welcome layout.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Root of the welcome screen layout. Its confirm button is its last child.
 */
public class WelcomeScreenView extends LinearLayout {
	private Button confirmButton;

	public WelcomeScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the children exist, so getConfirmButton returns null before then. The last
		// child must be a Button or the cast throws.
		confirmButton = (Button) getChildAt(getChildCount() - 1);
	}

	public Button getConfirmButton() {
		return confirmButton;
	}
}
