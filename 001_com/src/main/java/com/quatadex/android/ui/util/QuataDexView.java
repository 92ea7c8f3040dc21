/*
 * Views implement this to draw their own screenshot onto a given canvas.
 */
package com.quatadex.android.ui.util;

import android.graphics.Canvas;

public interface QuataDexView {
    void takeScreenshot(Canvas canvas);
}
