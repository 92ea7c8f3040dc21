/*
 * Controls the screenshot annotation editor. It inflates the layout, wires the pen, spray and
 * eraser buttons, and keeps currentTool, which OverlayView reads on each touch. setBitmaps decodes
 * the screenshot and overlay files on a background thread and posts them to the main thread
 * through uiHandler. OverlayView feeds every touch to gestureDetector, whose callbacks here hide
 * the header and toolbar on touch down and show them again after a tap or a fling. getTitle,
 * getDescription and getContact return empty strings unless a subclass overrides them.
 */
package com.quatadex.android.ui.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quatadex.android.R;
import android.view.GestureDetector.SimpleOnGestureListener;

/**
 * Extends the gesture listener so this object can be its own GestureDetector's listener.
 */
public class OverlayLayout extends SimpleOnGestureListener implements View.OnClickListener {
    enum Tool {
        PEN, SPRAY;
    }

    public OverlayView overlayView;
    public View content;
    public View header;
    public View toolbar;
    public View pen;
    public View spray;
    public View saveOverlay;
    public View deleteButton;
    /**
     * Read by OverlayView.onTouchEvent to choose between stroke drawing and spray stamping.
     */
    Tool currentTool = Tool.PEN;
    public Handler uiHandler;

    /**
     * Must run on the main thread. The screenshot is set first because setOverlayBitmap returns
     * early without it. A null screenshot therefore leaves the overlay unset, and the view then
     * draws nothing.
     */
    class ScreenshotBitmapsUpdater implements Runnable {
        private Bitmap[] bitmaps;

        public ScreenshotBitmapsUpdater(Bitmap[] bitmaps) {
            this.bitmaps = bitmaps;
        }

        @Override
        public void run() {
            overlayView.setScreenshotBitmap(bitmaps[0]);
            overlayView.setOverlayBitmap(bitmaps[1]);
            overlayView.invalidate();
        }
    }

    /**
     * A field initializer, so it runs before the constructor body calls init.
     */
    GestureDetector gestureDetector = new GestureDetector(this);

    public OverlayLayout(Activity activity) {
        // init is overridable. A subclass's own field initializers run after this call and would
        // overwrite anything its init assigned to those fields.
        init(activity);
    }

    public void init(Activity activity) {
        content = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quatadex_editor, null);
        overlayView = (OverlayView) content.findViewById(R.id.quatadex_overlay);
        overlayView.setOverlayLayout(this);
        header = content.findViewById(R.id.quatadex_overlay_header);
        toolbar = content.findViewById(R.id.quatadex_overlay_toolbar);

        content.findViewById(R.id.quatadex_overlay_eraser).setOnClickListener(this);
        pen = content.findViewById(R.id.quatadex_overlay_pencil);
        pen.setOnClickListener(this);
        pen.setSelected(true);
        currentTool = Tool.PEN;
        spray = content.findViewById(R.id.quatadex_overlay_spray);
        spray.setOnClickListener(this);

        saveOverlay = content.findViewById(R.id.quatadex_overlay_go_report);
        deleteButton = content.findViewById(R.id.quatadex_overlay_delete_screenshot);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public View getContentView() {
        return content;
    }


    public Bitmap getOverlayBitmap() {
        return overlayView.bitmap;
    }


    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file. Running out of
     * memory instead substitutes the warning icon.
     */
    public void setBitmaps(final String overlayPath, final String screenshotPath) {

        new Thread() {

            @Override
            public void run() {
                Bitmap[] bitmaps = new Bitmap[2];
                try {
                    bitmaps[0] = BitmapFactory.decodeFile(screenshotPath);
                } catch (OutOfMemoryError ex) {
                    bitmaps[0] = BitmapFactory.decodeResource(content.getResources(), R.drawable.quatadex_ic_warn);

                }
                try {
                    bitmaps[1] = BitmapFactory.decodeFile(overlayPath);
                } catch (OutOfMemoryError ex) {
                    bitmaps[1] = BitmapFactory.decodeResource(content.getResources(), R.drawable.quatadex_ic_warn);
                }
                // Views may only be changed on the main thread, so the bitmaps are handed over
                // through the handler.
                uiHandler.post(new ScreenshotBitmapsUpdater(bitmaps));
                super.run();
            }
        }.start();
    }

    public void clear() {
        overlayView.clear();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.quatadex_overlay_eraser) {
            clear();
            return;
        }
        if (id == R.id.quatadex_overlay_pencil) {
            pen.setSelected(true);
            spray.setSelected(false);
            currentTool = Tool.PEN;
            return;
        }
        if (id == R.id.quatadex_overlay_spray) {
            pen.setSelected(false);
            spray.setSelected(true);
            currentTool = Tool.SPRAY;
        }
    }

    /**
     * Shows the header and toolbar when hidden and hides them otherwise, with a fade animation.
     */
    public boolean toggleHeaderAndToolbar(MotionEvent e) {
        if (header.getVisibility() == View.GONE) {
            Animation fadein = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.quatadex_edit_screeshot_fadein);
            header.startAnimation(fadein);
            toolbar.startAnimation(fadein);
            header.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            Animation fadeout = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.quatadex_edit_screeshot_fadeout);
            header.startAnimation(fadeout);
            toolbar.startAnimation(fadeout);
            header.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }
        return false;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (header.getVisibility() == View.GONE) {
            Animation fadein = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.quatadex_edit_screeshot_fadein);
            header.startAnimation(fadein);
            toolbar.startAnimation(fadein);
            header.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
        return false;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (header.getVisibility() == View.GONE) {
            Animation fadein = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.quatadex_edit_screeshot_fadein);
            header.startAnimation(fadein);
            toolbar.startAnimation(fadein);
            header.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Animation fadeout = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.quatadex_edit_screeshot_fadeout);
        header.startAnimation(fadeout);
        toolbar.startAnimation(fadeout);
        header.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        return false;
    }

    /**
     * Empty here. FeedbackOverlayLayout returns the popup's field text instead.
     */
    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getContact() {
        return "";
    }
}
