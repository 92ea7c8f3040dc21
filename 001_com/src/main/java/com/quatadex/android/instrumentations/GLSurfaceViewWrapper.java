/*
 * Captures the contents of an OpenGL surface as a Bitmap. Once installed as the view's GL wrapper,
 * wrap records the GL object, and savePixels later reads the framebuffer through it into an int
 * array, fixes row order and channel order in place, and wraps the result in a Bitmap that
 * replaces and recycles the previous one.
 */
package com.quatadex.android.instrumentations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.quatadex.android.log.LibLog;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/** Wrapper for OpenGL-based views */
public class GLSurfaceViewWrapper implements GLSurfaceView.GLWrapper {
    private static final String TAG = GLSurfaceViewWrapper.class.getSimpleName();
    /**
     * Set through wrap and read by savePixels, which may run on different threads, hence the
     * atomic reference; while it is null, savePixels returns null without capturing.
     */
    private AtomicReference<GL> gl = new AtomicReference<GL>();
    private GLSurfaceView glSurfaceView;
    private boolean screenshotCacheEnabled = false;
    /**
     * Shared scratch buffer: captureGLPixels reads into this field directly, so savePixels must
     * size it to width*height before calling it.
     */
    private int[] pixels = null;
    private Bitmap screenshotCache = null;

    public GLSurfaceView getSurfaceView() {
        return glSurfaceView;
    }

    public GL getGL() {
        return gl.get();
    }

    /**
     * Called during the creation of the screenshot cache so that memory allocation errors are caught for the instrumentation
     * 
     * @return true if a cache is allocated, false otherwise
     */
    private boolean allocateScreenshotCache() {
        if (glSurfaceView == null) {
            throw new IllegalStateException("GLSurfaceView must be initialized");
        }

        try {
            // determine cache size
            int width = glSurfaceView.getWidth();
            int height = glSurfaceView.getHeight();
            // The size falls back first to the holder's surface frame and then to an unspecified
            // measure, so a view that has not been laid out can still be sized; nothing is
            // allocated unless one of these yields positive dimensions.
            if (width <= 0 || height <= 0) {
                Rect surfaceFrame = glSurfaceView.getHolder().getSurfaceFrame();
                if (surfaceFrame != null) {
                    width = surfaceFrame.width();
                    height = surfaceFrame.height();
                }
            }
            if (width <= 0 || height <= 0) {
                glSurfaceView.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
                width = glSurfaceView.getMeasuredWidth();
                height = glSurfaceView.getMeasuredHeight();
            }

            if (width <= 0 || height <= 0) {
                return false;
            } else {
                LibLog.d(TAG, "Allocating cache for OpenGL screenshots; width=" + width + " height=" + height);
            }

            // allocate cache
            pixels = new int[width * height];
            screenshotCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return true;
        } catch (OutOfMemoryError e) {
            // be sure we're not crashing when the cache cannot be allocated
            LibLog.w(TAG, "Could not allocate memory for screenshot cache");
            return false;
        }
    }

    public GLSurfaceViewWrapper(GLSurfaceView view) {
        if (view == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        this.glSurfaceView = view;
    }

    /** Enables or disables the cache for GLSurfaceView instrumentation */
    public void setScreenshotCacheEnabled(boolean enabled) {
        // A call with the current state does nothing; when enabling fails to allocate, control
        // reaches the else branch, which releases the buffers and leaves the cache disabled.
        if (enabled != screenshotCacheEnabled) {
            if (enabled && allocateScreenshotCache()) {
                screenshotCacheEnabled = true;
            } else {
                pixels = null;
                if (screenshotCache != null) {
                    screenshotCache.recycle();
                }
                screenshotCache = null;
                screenshotCacheEnabled = false;
            }
        }
    }

    /**
     * Capture and store OpenGL screen pixels
     */
    public Bitmap savePixels() {
        GL10 gl10 = (GL10) gl.get();
        if (gl10 == null) {
            return null;
        }

        try {
            int width = glSurfaceView.getWidth();
            int height = glSurfaceView.getHeight();
            // Reallocates only when the view size changed, e.g. 1080x1920 needs 2,073,600 ints; an
            // unchanged size reuses the array.
            if (pixels == null || (width * height != pixels.length)) {
                pixels = new int[width * height];
            }

            pixels = captureGLPixels(gl10, width, height);

            pixels = correctCapturedPixels(pixels, width, height);

            // The previous bitmap is recycled even if an earlier caller still holds it.
            if (screenshotCache != null) {
                LibLog.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
                screenshotCache.recycle();
            }
            screenshotCache = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            return screenshotCache;
        } catch (OutOfMemoryError e) {
            Log.w("QuataDex", "Unable to capture OpenGL screenshot due to lack of memory");
            return null;
        }
    }

    /**
     * Fills the pixels field starting at the bottom-left origin and returns that same array, which
     * is why width*height must match its length.
     */
    private int[] captureGLPixels(GL10 gl10, int width, int height) {
        IntBuffer ib = IntBuffer.wrap(pixels);
        ib.position(0);
        gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        return pixels;
    }

    /**
     * Swaps row y with row h-1-y; for h=4 the loop visits rows 0 and 1, pairing them with rows 3
     * and 2, and for odd h the middle row pairs with itself, so u and l read the same word and it
     * is converted exactly once.
     */
    private int[] correctCapturedPixels(int[] pixl, int w, int h) {
        // The pixels read from OpenGL are in RGBA and vertically flipped.
        for (int y = 0; y < (h + 1) / 2; y++) {
            for (int x = 0; x < w; x++) {
                int u = pixl[y * w + x];
                int l = pixl[(h - 1 - y) * w + x];
                // Swaps bits 0-7 with bits 16-23 and keeps the rest, so 0x11223344 becomes
                // 0x11443322.
                u = (u & 0xff00ff00) | ((u << 16) & 0xff0000) | ((u >> 16) & 0xff);
                l = (l & 0xff00ff00) | ((l << 16) & 0xff0000) | ((l >> 16) & 0xff);
                pixl[(h - 1 - y) * w + x] = u;
                pixl[y * w + x] = l;
            }
        }
        return pixl;
    }

    /**
     * Wraps the OpenGL interface when GLSurfaceView is in use, for later use in capturing screenshots
     */
    @Override
    public GL wrap(GL gl) {
        // Returns the GL object unchanged, so rendering is unaffected; only a reference is kept
        // for capture.
        this.gl.set(gl);
        return gl;
    }

}
