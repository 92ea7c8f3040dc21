/*
 * Plays an animated GIF decoded once into a Movie from the raw resource named by the gif_src
 * attribute, and otherwise draws as an ordinary ImageView. Each onDraw picks the frame from
 * elapsed uptime, draws it stretched to the view and invalidates again, so the animation keeps
 * looping for as long as the view is drawn.
 */
package com.quatadex.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatadex.android.R;

public class GifImageView extends ImageView {
    
    private Movie mMovie;
    private long mMovieStart;

    /**
     * This constructor reads no attributes, so mMovie stays null and the view behaves as a plain
     * ImageView.
     */
    public GifImageView(Context context) {
        super(context);
    }
    
    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GifImageView);
        int pic_id = getResourceId(attributes, context);
        if (pic_id != 0) {
            mMovie = Movie.decodeStream(getResources().openRawResource(pic_id));
        }
    }

    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            playMovie(canvas);
            // Asking for another draw straight away makes the next pass show the following frame.
            invalidate();
        } else {
            super.onDraw(canvas);
        }

    }

    /**
     * Returns true when a full loop has elapsed, and onDraw ignores the result. An mMovieStart of
     * 0 means not yet started. Example: with start 10000, now 10400 and a duration of 1000,
     * relTime is 400.
     */
    private boolean playMovie(Canvas canvas) {
        long now = SystemClock.uptimeMillis();

        int relTime = 0;

        // 如果第一帧，记录起始时间
        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        // 取出动画的时长
        int dur = mMovie.duration();
        // A GIF that reports zero duration is timed as a one-second loop.
        if (dur == 0) {
            dur = 1000;
        }
        // 算出需要显示第几帧
        relTime = (int) ((now - mMovieStart) % dur);

        // 设置要显示的帧，绘制即可
        mMovie.setTime(relTime);

        // Each axis is scaled on its own, so the aspect ratio is not kept. A 100x50 GIF in a
        // 200x200 view is scaled by 2 across and 4 down.
        float scaleX = (float) ((double) getWidth() / (double) mMovie.width());
        float scaleY = (float) ((double) getHeight() / (double) mMovie.height());
        canvas.scale(scaleX, scaleY);

        mMovie.draw(canvas, 0, 0);

        // After the reset, the next draw's time becomes the new start, so the loop restarts from
        // the first frame.
        if (now - mMovieStart >= dur) {
            // 如果显示完，重置起始时间并返回true
            mMovieStart = 0;
            return true;
        }
        return false;
    }
    
    /**
     * The gif_src resource, or 0 when it is not set, which leaves playback off. The array is
     * recycled in every case.
     */
    private int getResourceId(TypedArray arr, Context context) {
        int resId = 0;
        try {
            resId = arr.getResourceId(R.styleable.GifImageView_gif_src, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(arr!=null){
                arr.recycle();
            }
        }
        return resId;
    }

}
