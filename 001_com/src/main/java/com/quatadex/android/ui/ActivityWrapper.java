package com.quatadex.android.ui;

import android.content.Context;

/** Utility class responsible for returning right classes for Feedback and Problem Report activities
 */
public class ActivityWrapper {
    /**
     * Each getter ignores its context argument and always returns the same fixed activity class.
     */
    public static Class getFeedbackActivityClass(Context context) {
        return FeedbackActivity.class;
    }

    public static Class getProblemActivityClass(Context context) {
        return ProblemActivity.class;
    }

    public static Class getScreenshotEditorActivityClass(Context context) {
        return ScreenshotEditorActivity.class;
    }
}
