/*
 * Shows a screenshot with an editable overlay bitmap on top, scaled down to fit the view. Each
 * touch first goes to the owning OverlayLayout's gesture detector, then is mapped from view to
 * bitmap coordinates. With the pen tool the stroke builds up in path and is drawn onto the overlay
 * on release. With the spray tool, grey noise squares are stamped straight onto the overlay.
 * setOverlayLayout must be called before any touch arrives, and setScreenshotBitmap before
 * setOverlayBitmap.
 */
package com.quatadex.android.ui.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class OverlayView extends View {

    /**
     * Minimum distance in bitmap pixels. Pen points closer than this are skipped, and a release
     * this close to the last point with an empty path commits nothing.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Editable overlay that strokes and spray are drawn into. It is read by
     * OverlayLayout.getOverlayBitmap.
     */
    Bitmap bitmap;
    private Bitmap screenshotBitmap;

    /**
     * Draws into bitmap and is created together with it in setOverlayBitmap. onTouchEvent returns
     * before using it whenever bitmap is null.
     */
    private Canvas bitmapCanvas;

    private Path path;
    private Paint mPaint;

    /**
     * Last accepted point in bitmap coordinates, shared by the pen and spray tools.
     */
    private float mX;
    private float mY;
    private Paint paint = new Paint();

    private OverlayLayout overlayLayout;
    /**
     * 5x5 tile, refilled with random greys before each spray stamp.
     */
    private Bitmap noiseBitmap;
    /**
     * Running minimum and maximum of raw view coordinates over every touch, including touches that
     * arrive while bitmap is null.
     */
    Rect touchBounds;


    public OverlayView(Context context) {
        super(context);
        _constructor(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _constructor(context);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _constructor(context);

    }

    public void setOverlayLayout(OverlayLayout overlayLayout) {
        this.overlayLayout = overlayLayout;
    }

    private void _constructor(Context context) {
        noiseBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

        path = new Path();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
        touchBounds = new Rect();
        clearBounds();
        setDrawingCacheEnabled(false);
    }


    /**
     * Sized to the display, not to this view.
     */
    public Bitmap createEmptyBitmap() {
        DisplayMetrics displayMetrics = getContext().getResources()
                .getDisplayMetrics();
        return Bitmap.createBitmap(displayMetrics.widthPixels,
                displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
    }

    /**
     * A non-null overlay is copied into a mutable ARGB_8888 bitmap so a Canvas can draw into it. A
     * null overlay gets a blank, transparent bitmap the size of the display.
     */
    public void setOverlayBitmap(Bitmap overlay) {
        if (screenshotBitmap == null) {
            return;
        }
        if (overlay == null) {
            bitmap = createEmptyBitmap();
        } else {
            bitmap = overlay.copy(Bitmap.Config.ARGB_8888, true);
        }
        bitmapCanvas = new Canvas(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();

        if (isInEditMode()) {
            return;
        }
        if (bitmap == null) {
            return;
        }

        // Scales only bitmaps larger than the view. For example, view 720x1200 and bitmap
        // 1080x1920 give scale 720/1080, a scaled height of 1280 and a y offset of (1200 - 1280) /
        // 2 = -40.
        if (bitmap.getWidth() > getWidth()) {
            canvas.translate(0, (getHeight() - (float) getWidth() / bitmap.getWidth() * bitmap.getHeight()) / 2.0F);
            canvas.scale((float) getWidth() / bitmap.getWidth(), (float) getWidth() / bitmap.getWidth());
        } else if (bitmap.getHeight() > getHeight()) {
            canvas.translate((getWidth() - (float) getHeight() / bitmap.getHeight() * bitmap.getWidth()) / 2.0F, 0);
            canvas.scale((float) getHeight() / bitmap.getHeight(), (float) getHeight() / bitmap.getHeight());
        }
        // The clip is in bitmap coordinates, so a larger screenshot is cut to the overlay's size.
        canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
        canvas.drawBitmap(screenshotBitmap, 0, 0, null);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The stroke in progress is drawn live here and reaches bitmap only in touchUp.
        canvas.drawPath(path, mPaint);

        canvas.restore();

    }

    private void touchStart(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * quadTo through the midpoint of the old and new points smooths the stroke.
     */
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touchUp(float x, float y) {
        // A moveTo alone leaves the path empty, so a pure tap draws nothing.
        if (Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE && path.isEmpty()) {
            return;
        }
        // Ends at the last accepted point, not at the release point.
        path.lineTo(mX, mY);
        bitmapCanvas.drawPath(path, mPaint);
        path.reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs before the bitmap check, so the header toggling sees every event.
        overlayLayout.gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        touchBounds.left = Math.min(touchBounds.left, (int) x);
        touchBounds.top = Math.min(touchBounds.top, (int) y);
        touchBounds.right = Math.max(touchBounds.right, (int) x);
        touchBounds.bottom = Math.max(touchBounds.bottom, (int) y);
        if (bitmap == null) {
            return false;
        }
        // maps the touch point from view coordinates into bitmap coordinates
        Matrix matrix = new Matrix();
        // Inverts the draw transform: translate first, then scale by the reverse ratio. With view
        // 720x1200 and bitmap 1080x1920, touch (360, 600) becomes (360, 640) and then (540, 960).
        if (bitmap.getWidth() > getWidth()) {
            matrix.preScale((float) bitmap.getWidth() / getWidth(),
                    (float) bitmap.getWidth() / getWidth());
            matrix.preTranslate(
                    0,
                    -(getHeight() - (float) getWidth() / bitmap.getWidth()
                            * bitmap.getHeight()) / 2.0F);

        } else if (bitmap.getHeight() > getHeight()) {
            matrix.preScale((float) bitmap.getHeight() / getHeight(),
                    (float) bitmap.getHeight() / getHeight());
            matrix.preTranslate(
                    -(getWidth() - (float) getHeight() / bitmap.getHeight()
                            * bitmap.getWidth()) / 2.0F, 0);
        }
        float[] tapPosition = new float[2];
        tapPosition[0] = x;
        tapPosition[1] = y;
        matrix.mapPoints(tapPosition);
        if (overlayLayout.currentTool == OverlayLayout.Tool.PEN) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(tapPosition[0], tapPosition[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(tapPosition[0], tapPosition[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchUp(tapPosition[0], tapPosition[1]);
                    invalidate();
                    break;
            }
        } else {
            // Stamps only on moves. A down event only records the start point below.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Random r = new Random(System.currentTimeMillis());
                int w = 30;
                paint.setAntiAlias(false);
                // One stamp per 30 px, at least one. A distance of 75 gives ceil(2.5) = 3 stamps,
                // at fractions 0, 1/3 and 2/3 from the new point back toward the old one.
                float n = (float) Math.ceil(Math.max(1, (float) Math.hypot(mX - tapPosition[0], mY - tapPosition[1]) / w));
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < 5; k++) {
                            // Grey levels from 100 to 249.
                            int shade = r.nextInt(150) + 100;
                            noiseBitmap.setPixel(j, k, Color.rgb(shade, shade, shade));
                        }
                    }
                    int stampX = (int) (tapPosition[0] + (mX - tapPosition[0]) * (i / n));
                    int stampY = (int) (tapPosition[1] + (mY - tapPosition[1]) * (i / n));

                    // The 5x5 tile is stretched into a 60x60 square centred on the stamp point.
                    bitmapCanvas.drawBitmap(noiseBitmap, new Rect(0, 0, noiseBitmap.getWidth(), noiseBitmap.getHeight()),
                            new RectF(stampX - w, stampY - w, stampX + w, stampY + w), paint);
                }

                invalidate();
            }
            // Updated for every action, so the next move sprays from here.
            mX = tapPosition[0];
            mY = tapPosition[1];
        }
        // Returning true keeps the move and up events of this gesture coming to the view.
        return true;
    }

    public void clearBounds() {
        // An inverted rectangle, so the first touch's min and max set all four edges.
        touchBounds.left = Integer.MAX_VALUE;
        touchBounds.top = Integer.MAX_VALUE;
        touchBounds.right = Integer.MIN_VALUE;
        touchBounds.bottom = Integer.MIN_VALUE;
    }

    /**
     * Erases the overlay to transparent and drops any stroke in progress. postInvalidate lets this
     * run from any thread.
     */
    public void clear() {
        clearBounds();
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        }
        path.reset();
        postInvalidate();
    }

    public void setScreenshotBitmap(Bitmap screenshotBitmap) {
        // Drawn beneath the overlay. It must be set before setOverlayBitmap takes effect.
        this.screenshotBitmap = screenshotBitmap;
    }
}
