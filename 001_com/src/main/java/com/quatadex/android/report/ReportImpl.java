/*
 * Starts bug and feedback reports by taking a screenshot through a helper chosen by platform
 * version. The helper's callback then opens the screenshot editor with PROBLEM or FEEDBACK. Both
 * entry points only log a warning unless the client has an active session whose canLog is true.
 */
package com.quatadex.android.report;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quatadex.android.MyApplication;
import com.quatadex.android.util.Protocol;

public class ReportImpl implements ReportInterface {
    private Context mContext;

    public ReportImpl(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void reportBug() {
        // getActiveSession is called twice, and the null check must come first so canLog is never
        // called on null.
        if (MyApplication.mClient.getActiveSession() != null && MyApplication.mClient.getActiveSession().canLog()) {
            getHelper().takeScreenshot(new ProblemScreenShotCallback(mContext, Protocol.MC.MessageType.PROBLEM));
        } else {
            Log.w("QuataDex", "reportProblem used in silent mode and was ignored");
        }
    }

    @Override
    public void reportFeedback() {
        if (MyApplication.mClient.getActiveSession() != null && MyApplication.mClient.getActiveSession().canLog()) {
            getHelper().takeScreenshot(new ProblemScreenShotCallback(mContext, Protocol.MC.MessageType.FEEDBACK));
        } else {
            Log.w("QuataDex", "reportProblem used in silent mode and was ignored");
        }
    }

    /**
     * @return ScreenshotHelperApi8 - for apis above 10, ScreenshotHelper otherwise
     */
    ScreenshotHelper getHelper() {
        // A new helper is built for every report. On API levels above 10 the subclass that also
        // swaps out TextureViews is used.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? new ScreenshotHelperApi8(mContext) : new ScreenshotHelper(mContext);
    }
}
