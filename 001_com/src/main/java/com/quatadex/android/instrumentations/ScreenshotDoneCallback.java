package com.quatadex.android.instrumentations;

/**
 * Callback with a single refresh method that receives a path string.
 */
public interface ScreenshotDoneCallback {
    public void refresh(String path);
}
