/*
 * Captures every window view into a PNG, first swapping in wrapper views that a software canvas
 * can draw. takeScreenshot adds a report item for a randomly named file in the app files directory
 * and installs wrappers under the last window view. It then draws all windows through
 * Screenshot.take, puts the original views back and passes the path to the callback. glWrappers
 * carries GL wrappers from preparation into the OpenGL wrapper views and into cleanup. The
 * drawGLViews methods read GL pixels on the render thread and fall back to an outlined "OpenGL"
 * placeholder.
 */
package com.quatadex.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.quatadex.android.instrumentations.GLSurfaceViewWrapper;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.logic.ScreenShotCallback;
import com.quatadex.android.messages.Report;
import com.quatadex.android.ui.util.CustomViewWrapper;
import com.quatadex.android.ui.util.OpenGLViewWrapper;
import com.quatadex.android.ui.util.QuataDexView;
import com.quatadex.android.util.Common;
import com.quatadex.android.util.Files;
import com.quatadex.android.util.SystemMy;
import com.quatadex.android.util.monitor.WindowManagerWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL;

/**
 * Takes a screenshot of every window view. GL, QuataDexView and texture views are temporarily
 * swapped for wrappers that can be drawn into a software canvas, and the hierarchy is restored
 * afterwards.
 */
public class ScreenshotHelper {
    private static final String SCREENSHOT_FILENAME_PREFIX = "QuataDex_screen_";

    private static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

    private static final String TAG = ScreenshotHelper.class.getSimpleName();

    @SuppressWarnings("rawtypes")
    private Map glWrappers = new HashMap();
    private Paint borderPaint;
    private Paint watermarkPaint;

    final Context context;
    private Map customWrappers = new HashMap();
    private Map openGLWrappers = new HashMap();

    /**
     * Supplies the window views that takeScreenshot draws. The last view in its list is the root
     * scanned for views to wrap.
     */
    WindowManagerWrapper windowManagerWrapper;

    public ScreenshotHelper(Context context) {
        this.context = context;
        borderPaint = new Paint();
        // Half-transparent black 1px outline, used for the OpenGL placeholder border.
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        // Half-transparent grey 24px monospace text, centered horizontally on the x given to
        // drawText, used for the placeholder label.
        watermarkPaint.setARGB(128, 64, 64, 64);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24);

        windowManagerWrapper = new WindowManagerWrapper(context);
    }

    @SuppressWarnings("unchecked")
    private boolean prepareGLWrappers(View rootView) {
        // Cleared first so entries from an earlier capture with this helper do not remain.
        glWrappers.clear();
        List<View> glViews = SystemMy.findViewsByClass(rootView, GLSurfaceView.class);
        for (View view : glViews) {
            prepareGLSurfaceViewWrapper((GLSurfaceView) view);
        }

        // True when at least one GLSurfaceView was found under rootView.
        return !(glViews.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private void prepareCustomWrappers(View rootView) {
        customWrappers.clear();
        List<View> customViews = SystemMy.findViewsByClass(rootView, QuataDexView.class);
        for (View customView : customViews) {
            prepareQuataDexViewWrapper((QuataDexView) customView);
        }
    }

    /**
     * No-op here; overridden in ScreenshotHelperApi8.
     */
    void prepareTextureViewWrappers(View root) {
    }

    /**
     * Puts a CustomViewWrapper with the same bounds into the view's child slot. The linear scan
     * finds that slot in the parent.
     */
    private void prepareQuataDexViewWrapper(QuataDexView view) {
        View viewToReplace = (View) view;
        CustomViewWrapper wrapper = new CustomViewWrapper(viewToReplace.getContext());
        wrapper.layout(viewToReplace.getLeft(), viewToReplace.getTop(), viewToReplace.getRight(),
                viewToReplace.getBottom());
        ViewGroup parent = ((ViewGroup) viewToReplace.getParent());
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i).equals(viewToReplace)) {

                // The view is detached before being handed to the wrapper. The wrapper then takes
                // the same index, so sibling and drawing order do not change.
                parent.removeView(viewToReplace);

                wrapper.setView(view);
                parent.addView(wrapper, i);
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean prepareOpenGLViewWrappers(View rootView) {
        openGLWrappers.clear();
        List<View> glViews = SystemMy.findViewsByClass(rootView, GLSurfaceView.class);
        for (View view : glViews) {
            prepareOpenGLViewWrapper((GLSurfaceView) view);
        }
        return !(glViews.isEmpty());
    }

    /**
     * Unlike the custom wrapper, this leaves the GLSurfaceView attached and inserts the
     * OpenGLViewWrapper at its index, which moves the GL view one slot later. The glWrappers
     * lookup returns null unless prepareGLWrappers ran first for this view.
     */
    private void prepareOpenGLViewWrapper(GLSurfaceView view) {
        View viewToReplace = view;
        OpenGLViewWrapper wrapper = new OpenGLViewWrapper(viewToReplace.getContext());
        wrapper.layout(viewToReplace.getLeft(), viewToReplace.getTop(), viewToReplace.getRight(),
                viewToReplace.getBottom());
        ViewGroup parent = ((ViewGroup) viewToReplace.getParent());
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i).equals(viewToReplace)) {
                wrapper.setGlView(view);
                wrapper.setWrapper((GLSurfaceViewWrapper) glWrappers.get(view));
                parent.addView(wrapper, i);
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void prepareGLSurfaceViewWrapper(GLSurfaceView view) {
        LibLog.v(TAG,
                "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + view.getId() + ")");

        // The wrapper is installed on the view and recorded in glWrappers so that later steps and
        // removeGLWrappers can find it.
        GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(view);
        view.setGLWrapper(wrapper);
        glWrappers.put(view, wrapper);

        // Wrap the view's existing GL instance, read from its "gl" field via reflection
        Field gl;
        try {
            // getDeclaredField searches only the runtime class, not its superclasses. If the field
            // is missing or inaccessible, the stack trace is printed and the wrapper is left
            // without a wrapped GL instance.
            gl = view.getClass().getDeclaredField("gl");
            gl.setAccessible(true);
            wrapper.wrap((GL) gl.get(view));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // A layout pass is requested unless one is already pending. The log below says the cache
        // is prepared during that pass.
        if (!view.isLayoutRequested()) {
            view.requestLayout();
        }
        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    @SuppressWarnings("unchecked")
    public void removeGLWrappers() {
        // Detaches every wrapper from its view before clearing the map.
        for (Iterator<GLSurfaceView> it = glWrappers.keySet().iterator(); it.hasNext();) {
            GLSurfaceView v = it.next();
            v.setGLWrapper(null);

        }
        glWrappers.clear();
    }

    public void takeScreenshot(ScreenShotCallback screenShotCallback) {
        List<View> views = windowManagerWrapper.extractViewsFromWindow();
        // With no views there is no file, no report item and no callback.
        if (views.isEmpty()) {
            return;
        }
        // All window views are drawn, even the ones not visible; take(List<View>)
        // handles the cases where views are overdrawn one on top of others.
        View mainView = views.get(views.size() - 1);

        /*
         * Create a unique filename. Several screen shots might be taken while
         * the reporting panel is being displayed, so we can't use one fixed
         * filename.
         */
        String filename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
        // The file sits in the app's private files directory. Its path is added to the shared
        // Report as a ReportItem before capture starts.
        File f = new File(context.getFilesDir(), filename);

        Report.ReportItem screenshotItem = new Report.ReportItem();
        screenshotItem.screenshotPath = f.getAbsolutePath();
        Report.getInstance().reportItems.add(screenshotItem);

        // Order matters because prepareOpenGLViewWrappers reads the GL wrappers made here. Only
        // the tree under mainView is scanned, while every window view is drawn.
        prepareGLWrappers(mainView);
        prepareCustomWrappers(mainView);
        prepareTextureViewWrappers(mainView);
        prepareOpenGLViewWrappers(mainView);

        Screenshot.take(views, context, f);

        removeOpenGLWrappers(mainView);
        removeCustomWrappers(mainView);
        removeTextureViewWrappers(mainView);
        removeGLWrappers();

        // Runs synchronously on the caller's thread after drawing, while Screenshot's executor may
        // still be writing the PNG.
        screenShotCallback.screenShotTaken(f.getAbsolutePath());

    }

    private void removeCustomWrappers(View rootView) {
        customWrappers.clear();
        // Wrappers are found by class, not from a stored list, so every CustomViewWrapper under
        // rootView is unwrapped.
        List<View> customViews = SystemMy.findViewsByClass(rootView, CustomViewWrapper.class);
        for (View customView : customViews) {
            removeQuataDexViewWrapper((CustomViewWrapper) customView);
        }
    }

    /**
     * No-op here; overridden in ScreenshotHelperApi8.
     */
    void removeTextureViewWrappers(View root) {
    }

    @SuppressWarnings("deprecation")
    private void removeQuataDexViewWrapper(CustomViewWrapper viewToReplace) {
        ViewGroup parent = ((ViewGroup) viewToReplace.getParent());
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i).equals(viewToReplace)) {

                parent.removeView(viewToReplace);

                // The wrapped original goes back to the wrapper's index, which restores the child
                // order.
                parent.addView((View) viewToReplace.getView(), i);
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void removeOpenGLWrappers(View rootView) {
        openGLWrappers.clear();
        List<View> glViews = SystemMy.findViewsByClass(rootView, OpenGLViewWrapper.class);
        for (View view : glViews) {
            removeOpenGLViewWrapper((OpenGLViewWrapper) view);
        }
    }

    @SuppressWarnings("deprecation")
    private void removeOpenGLViewWrapper(OpenGLViewWrapper viewWrapper) {
        View viewToReplace = viewWrapper;
        ViewGroup parent = ((ViewGroup) viewToReplace.getParent());
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i).equals(viewToReplace)) {

                parent.removeView(viewToReplace);
                // Only the wrapper is removed. The GL view was never detached, so it is just made
                // visible again.
                viewWrapper.getGlView().setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    /**
     * Traverses the view tree rooted at <code>rootView</code> and overlays any
     * GLSurfaceView content onto <code>canvas</code>.
     * 
     * @param rootView
     *            Non-null root view to traverse
     * @param canvas
     *            Non-null Canvas instance to draw GLSurfaceView bitmaps onto
     */
    private void drawGLViews(View rootView, Canvas canvas) {
        if (rootView == null) {
            throw new IllegalArgumentException("Root view must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        @SuppressWarnings("unchecked")
        List<View> views = SystemMy.findViewsByClass(rootView, GLSurfaceView.class);

        LibLog.d(TAG, "Found " + views.size() + " GLSurfaceView(s)");

        for (View view : views) {
            // Only VISIBLE GL views are overlaid. INVISIBLE or GONE ones are skipped.
            if (view.getVisibility() == View.VISIBLE) {
                drawGLView((GLSurfaceView) view, canvas);
            }
        }
    }

    private void drawGLView(GLSurfaceView glSurfaceView, Canvas canvas) {
        // Position the GLSurfaceView
        int[] location = new int[2];
        glSurfaceView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        // The target rect is in screen coordinates, which suits a canvas spanning the whole
        // screen. For example, a 1080x800 view at (0, 200) gives Rect(0, 200, 1080, 1000).
        Rect r = new Rect(x, y, x + glSurfaceView.getWidth(), y + glSurfaceView.getHeight());

        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean overlaySucceeded = overlayGLSurfaceContent(glSurfaceView, r, canvas);
        if (!(overlaySucceeded)) {
            overlayGLWatermark(canvas, r);
        }
    }

    /**
     * Overlay a watermark indicating that the screenshot contains OpenGL data.
     * This method is invoked when the actual OpenGL content could not be
     * overlaid.
     */
    private void overlayGLWatermark(Canvas canvas, Rect r) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        // Copies the rect so the caller's rect is unchanged, then insets 4px per side. Rect(0,
        // 200, 1080, 1000) becomes (4, 204, 1076, 996), and the label's baseline midpoint goes at
        // its center (540, 600).
        r = new Rect(r);
        r.inset(4, 4);
        canvas.drawRect(r, borderPaint);

        final String label = "OpenGL";
        int centerX = r.left + r.width() / 2;
        int centerY = r.top + r.height() / 2;
        canvas.drawText(label, centerX, centerY, watermarkPaint);
    }

    /**
     * Overlays the GL surface onto the specified canvas.
     * 
     * @param glSurfaceView
     *            Non-null GLSurfaceView from which to capture GL data
     * @param r
     *            Non-null Rect indicating the region on the canvas to draw
     *            captured data
     * @param canvas
     *            Non-null Canvas instance to draw captured data onto
     * @return true if the GL surface content was successfully overlayed; false
     *         otherwise
     * 
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView glSurfaceView, final Rect r, final Canvas canvas) {

        if (glSurfaceView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (r == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // A view that never went through prepareGLWrappers has no wrapper, so no frame is
        // requested and the caller draws the placeholder.
        final GLSurfaceViewWrapper wrapper = (GLSurfaceViewWrapper) glWrappers.get(glSurfaceView);
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            return false;
        } else {
            LibLog.v(TAG, "Waiting for GL rendering pass...");
        }

        // Trigger a frame to be rendered, then wait on a latch while we grab
        // the OpenGL pixels
        final int renderMode = glSurfaceView.getRenderMode();
        // The original mode is saved so the GL thread can restore it after one render is requested
        // in when-dirty mode.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.requestRender();

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean();
        // The runnable runs on the GL render thread, where the wrapper reads the pixels. It draws
        // into the caller's canvas from that thread while the caller waits.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                LibLog.d(TAG, "Frame rendered; attempting to read pixels...");

                // Restore the original render mode on the GL thread
                glSurfaceView.setRenderMode(renderMode);

                Bitmap b = wrapper.savePixels();

                if (b != null) {
                    LibLog.v(TAG, "OpenGL pixels read successfully");
                    // The captured bitmap is scaled to fill r, whatever its own size.
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), r, null);
                    success.set(true);
                } else {
                    LibLog.i(TAG, "Could not read OpenGL pixels");
                    success.set(false);
                }
                // countDown is reached on both the success and the failure branch, which releases
                // the waiting thread.
                latch.countDown();
            }
        });

        // Blocks until the queued event runs, so this must not be called on the GL thread, which
        // then could never run the event.
        Common.waitOnLatch(latch);
        return success.get();
    }

}
