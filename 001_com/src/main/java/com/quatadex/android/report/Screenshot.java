/*
 * Renders a list of window views into one full-screen ARGB bitmap and saves it as a PNG off the
 * calling thread. take positions each view on the canvas by its window gravity, draws it, and
 * queues a BitmapWriter on a shared single-thread executor. The writer compresses the bitmap into
 * the target file and then broadcasts the file path through Report. take returns as soon as
 * drawing ends, so the file may not be written yet.
 */
package com.quatadex.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.quatadex.android.messages.Report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Screenshot implements Serializable {
    private static final String TAG = "Screenshot";
    private static final long serialVersionUID = -5715713639640167236L;
    public File file;
    /**
     * Screen size in pixels from the default display, not the size of any one view.
     */
    int width, height;

    public static Screenshot take(List<View> allViews, Context ctx, File fileWhereToSave) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        Screenshot screenshot = new Screenshot();
        screenshot.width = width;
        screenshot.height = height;
        screenshot.file = fileWhereToSave;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Views are drawn in list order, so later ones cover earlier ones. save and restore
            // keep each view's translation from carrying over to the next view.
            for (View view : allViews) {
                canvas.save();
                WindowManager.LayoutParams layoutParams = null;
                // Params that are not WindowManager.LayoutParams throw ClassCastException here and
                // leave layoutParams null, so that view is drawn at the origin.
                try {
                    layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                    int gravity = layoutParams.gravity;
                } catch (ClassCastException e) {
                }
                if (layoutParams == null) {
                    canvas.translate(0, 0);
                } else if (layoutParams.gravity == Gravity.CENTER) {
                    // Centers the view. With a 1080x1920 screen and an 800x600 view, shiftedX is
                    // -140 and shiftedY is -660, so the canvas moves by (140, 660). The dark
                    // translucent background is drawn across the full screen before this shift.
                    int shiftedX = (view.getMeasuredWidth() - width) / 2;
                    int shiftedY = (view.getMeasuredHeight() - height) / 2;
                    Drawable background = ctx.getResources().getDrawable(
                            android.R.drawable.screen_background_dark_transparent);
                    background.setBounds(new Rect(0, 0, width, height));
                    background.draw(canvas);
                    canvas.translate(-shiftedX, -shiftedY);
                } else if (layoutParams.gravity == (Gravity.CENTER | Gravity.BOTTOM)) {
                    int shiftedX = (view.getMeasuredWidth() - width) / 2;
                    int shiftedY = view.getMeasuredHeight();
                    // Bottom-centered: the view's top lands at screen height minus view height
                    // minus the y offset, for example 1920 - 300 - 0 = 1620.
                    canvas.translate(-shiftedX, height - view.getMeasuredHeight() - layoutParams.y);
                } else if (layoutParams.gravity == (Gravity.TOP | Gravity.LEFT | Gravity.DISPLAY_CLIP_VERTICAL)) {
                    // Top-left windows are placed at their own x and y offsets.
                    canvas.translate(layoutParams.x, layoutParams.y);
                } else {
                    canvas.translate(0, 0);
                }
                view.draw(canvas);
                canvas.restore();
            }
            // Compression is handed off so take returns right after drawing. The single-thread
            // executor writes files one at a time, in submission order.
            bitmapCompressor.execute(new BitmapWriter(bitmap, fileWhereToSave));
        } catch (OutOfMemoryError err) {
            // On out-of-memory nothing is queued, but the returned Screenshot still names the
            // target file.
            Log.d(TAG, "Not enough memory to create bitmap");
        }
        return screenshot;
    }

    static ExecutorService bitmapCompressor = Executors.newSingleThreadExecutor();

    static class BitmapWriter implements Runnable {
        private Bitmap bitmap;
        private File file;

        public BitmapWriter(Bitmap bitmap, File file) {
            this.bitmap = bitmap;
            this.file = file;
        }

        @Override
        public void run() {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality of 100 does not change the output. The path is
                // broadcast only if the write did not throw.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                Report.getInstance().broadcast(file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File for screenshot doesn't exist");
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
