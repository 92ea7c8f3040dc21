/*
 * A RatingBar that keeps its rating at or above zero. Every setRating call is clamped, and after
 * each touch the current rating is set again so it is clamped too.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

/**
 * Custom RatingBar which prevents users from setting rating less than 0.
 */
public class QuataDexRatingBar extends RatingBar {
    private final float minRating = 0.0f;

    public QuataDexRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QuataDexRatingBar(Context context) {
        this(context, null, 0);
    }

    public QuataDexRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setRating(float rating) {
        // A value below the floor is raised to it, so -1 becomes 0.0 and 2.5 stays 2.5.
        super.setRating(Math.max(rating, minRating));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        // Setting the rating again after a touch sends any value the touch produced through the
        // clamp above.
        setRating(getRating());
        return result;
    }
}
