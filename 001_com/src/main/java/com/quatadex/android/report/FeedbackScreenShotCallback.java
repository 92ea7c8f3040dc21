/*
 * Opens FeedbackActivity with the stored context once a screenshot has been taken. The screenshot
 * path argument is not passed on.
 */
package com.quatadex.android.report;

import android.content.Context;

import com.quatadex.android.logic.ScreenShotCallback;
import com.quatadex.android.ui.FeedbackActivity;

public class FeedbackScreenShotCallback implements ScreenShotCallback {
    private Context mContext;

    public FeedbackScreenShotCallback(Context context) {
        mContext = context;
    }

    @Override
    public void screenShotTaken(String screenShotPath) {
        FeedbackActivity.start(mContext);
    }
}
