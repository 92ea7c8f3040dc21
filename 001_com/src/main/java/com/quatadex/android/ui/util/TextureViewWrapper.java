/*
 * Keeps a snapshot of a TextureView, taken when the view is set, and draws it into this view's
 * canvas at the TextureView's position in its window. With no view or no snapshot it draws
 * nothing, and recycle frees the snapshot.
 */
package com.quatadex.android.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.TextureView;
import android.view.View;

public class TextureViewWrapper extends View {

    private TextureView view;
    private Bitmap viewBitmap;

    public TextureViewWrapper(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    @Override
    public void draw(Canvas canvas) {
        // Before Ice Cream Sandwich setView takes no snapshot, so drawing stays empty there.
        if (view == null || viewBitmap == null) {
            return;
        }
        int[] locationInWindow = new int[2];
        view.getLocationInWindow(locationInWindow);

        int[] locationOnScreen = new int[2];
        view.getLocationOnScreen(locationOnScreen);
        // The snapshot is drawn at the window offset, unscaled, with its top-left at that point.
        canvas.drawBitmap(viewBitmap, locationInWindow[0], locationInWindow[1], null);
    }

    public TextureView getView() {
        return view;
    }

    @SuppressLint("NewApi")
    public void setView(TextureView view) {
        this.view = view;
        // getBitmap captures the texture's current content once, so later changes to the
        // TextureView are not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewBitmap = view.getBitmap();
        }
    }

    public void recycle() {
        if (viewBitmap != null) {
            viewBitmap.recycle();
        }
    }
}
