/*
 * Lazily created singleton that either starts a bug or feedback report directly, when the
 * configuration's withUTest flag is set, or otherwise shows a ReportDialog where the user picks
 * one, ignoring isBugReport.
 */
package com.quatadex.android.dialog;

import android.content.Context;

import com.quatadex.android.MyApplication;
import com.quatadex.android.report.ReportImpl;

public class ReportDialogWrapper {
    private Context mContext;
    private ReportImpl mReportImpl;

    /**
     * The context from the first call is kept for every later call.
     */
    public static ReportDialogWrapper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ReportDialogWrapper(context);
        }
        return mInstance;
    }

    private static ReportDialogWrapper mInstance;

    public ReportDialogWrapper(Context context) {
        mContext = context;
        mReportImpl = new ReportImpl(mContext);
    }

    public void show(boolean isBugReport) {
        if (MyApplication.mConfiguration.withUTest) {
            if (isBugReport) {
                mReportImpl.reportBug();
            } else {
                mReportImpl.reportFeedback();
            }
        } else {
            new ReportDialog(mContext).show();
        }
    }
}
