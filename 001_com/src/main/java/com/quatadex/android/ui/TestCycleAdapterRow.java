/*
 * Shows one test cycle in a list row through the row's first child.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatadex.android.session.TestCycle;

/**
 * One row of the test cycle list. Its label is its first child.
 */
public class TestCycleAdapterRow extends LinearLayout {
	TextView cycleName;

	public TestCycleAdapterRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Set only after inflation, so setTestCycle needs an inflated row whose first child is a
		// TextView. A nameless default cycle shows "-1".
		cycleName = (TextView) getChildAt(0);
	}

	/**
	 * Shows the cycle's name, or its id when it has none.
	 */
	public void setTestCycle(TestCycle testCycle) {
		cycleName.setText(testCycle.getName().length() > 0 ? testCycle.getName() : String.valueOf(testCycle.getId()));
	}
}
