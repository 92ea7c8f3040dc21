/*
 * Callback that receives the file path of a screenshot once it has been taken.
 */
package com.quatadex.android.logic;

public interface ScreenShotCallback {
    void screenShotTaken(String path);
}
