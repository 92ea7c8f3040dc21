/*
 * A plain View whose drawing is handed to a QuataDexView, so drawing this view paints that view's
 * screenshot onto the canvas.
 */
package com.quatadex.android.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class CustomViewWrapper extends View {

    private QuataDexView view;

    public CustomViewWrapper(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // setView must come before any draw, since view is used without a null check.
        view.takeScreenshot(canvas);
    }

    public QuataDexView getView() {
        return view;
    }

    public void setView(QuataDexView view) {
        this.view = view;
    }
}
