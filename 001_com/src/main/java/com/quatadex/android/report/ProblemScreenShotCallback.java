/*
 * Screenshot callback that hands the saved image path, along with the message type fixed at
 * construction, to the screenshot editor activity.
 */
package com.quatadex.android.report;

import android.content.Context;

import com.quatadex.android.logic.ScreenShotCallback;
import com.quatadex.android.ui.ScreenshotEditorActivity;
import com.quatadex.android.util.Protocol;

public class ProblemScreenShotCallback implements ScreenShotCallback {
    private Context mContext;
    private Protocol.MC.MessageType mMsgType;

    public ProblemScreenShotCallback(Context context, Protocol.MC.MessageType msgType) {
        mContext = context;
        mMsgType = msgType;
    }

    @Override
    public void screenShotTaken(String screenShotPath) {
        // When built by ReportImpl, mMsgType is PROBLEM for bug reports or FEEDBACK for feedback.
        // The null and true arguments are passed unchanged.
        ScreenshotEditorActivity.startActivity(mContext, screenShotPath, null, true, mMsgType);
    }
}
