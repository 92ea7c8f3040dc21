/*
 * Paints a GLSurfaceView's current frame during an ordinary view draw. The GL thread renders a
 * frame, reads its pixels through the GLSurfaceViewWrapper and draws them onto this draw's canvas
 * while the drawing thread waits on a latch. If no wrapper is set or no pixels come back, a framed
 * "OpenGL" placeholder is drawn instead. setGlView must be called before draw, and setWrapper as
 * well for real content.
 */
package com.quatadex.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.quatadex.android.instrumentations.GLSurfaceViewWrapper;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.util.Common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpenGLViewWrapper extends View {

    private static final String TAG = OpenGLViewWrapper.class.getSimpleName();
    private GLSurfaceView glView;
    private Paint borderPaint;
    private Paint watermarkPaint;
    GLSurfaceViewWrapper glWrapper;

    public OpenGLViewWrapper(Context context) {
        super(context);

        // A half-transparent black 1-pixel outline for the placeholder frame.
        this.borderPaint = new Paint();
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1F);

        // Half-transparent grey monospace text, centred on its x position, for the placeholder
        // label.
        this.watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 64, 64, 64);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24);
    }

    @Override
    public void draw(Canvas canvas) {
        drawGLView(glView, canvas);
        // Each draw leaves the wrapped GL view GONE.
        glView.setVisibility(GONE);
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public void setWrapper(GLSurfaceViewWrapper glWrapper) {
        this.glWrapper = glWrapper;
    }

    private void drawGLView(GLSurfaceView view, Canvas canvas) {
        final int[] glSurfacePosition = new int[2];
        view.getLocationOnScreen(glSurfacePosition);
        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean overlaySuccess = overlayGLSurfaceContent(view, canvas);
        if (!overlaySuccess) {
            overlayGLWatermark(canvas);
        }
    }

    private void overlayGLWatermark(Canvas canvas) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        // The frame sits 4 pixels inside the bounds. For a 100x60 view the rect runs 4..96 by
        // 4..56 and the text is centred at (50, 30). Because y is the baseline, the label sits a
        // little above the middle.
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        rect.inset(4, 4);
        canvas.drawRect(rect, borderPaint);
        final int x = rect.left + rect.width() / 2;
        final int y = rect.top + rect.height() / 2;
        canvas.drawText("OpenGL", x, y, watermarkPaint);
    }

    /**
     * Runs on the calling thread but paints through the GL thread. It returns true only if pixels
     * were read and drawn.
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView view, final Canvas canvas) {
        if (view == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // Without a wrapper there is no way to read pixels, so the caller falls back to the
        // placeholder.
        GLSurfaceViewWrapper wrapper = glWrapper;
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            return false;
        }

        LibLog.v(TAG, "Waiting for GL rendering pass...");
        // The current render mode is saved and a single render is requested on demand. The queued
        // event restores the saved mode on the GL thread before reading pixels.
        final int renderMode = view.getRenderMode();
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.requestRender();

        // The latch and the AtomicBoolean carry the outcome from the GL thread back to this
        // thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean();
        final GLSurfaceViewWrapper finalWrapper = wrapper;
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                view.setRenderMode(renderMode);
                Bitmap pixels = finalWrapper.savePixels();
                if (pixels != null) {
                    LibLog.v(TAG, "OpenGL pixels read successfully");
                    // The source and destination rects are the same size, so the pixels are drawn
                    // 1:1 from the canvas's top-left corner.
                    canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), new Rect(0,
                            0, pixels.getWidth(), pixels.getHeight()), null);
                    success.set(true);
                } else {
                    LibLog.i(TAG, "Could not read OpenGL pixels");
                    success.set(false);
                }
                // Both branches count down, so the waiting thread is released whether or not
                // pixels were read.
                latch.countDown();
            }
        });
        Common.waitOnLatch(latch);
        // This is read after waiting on the latch, which the GL event counts down only once
        // success has been set.
        return success.get();
    }

}
