/*
 * A TextView that draws its text in the Montserrat typeface. Both constructors call init to apply
 * the font.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quatadex.android.ui.font.FontMontserrat;

public class MontserratTextView extends TextView {
    public MontserratTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MontserratTextView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // In the layout editor preview the font is not applied and the view keeps its default
        // typeface.
        if (isInEditMode()) return;
        FontMontserrat.getInstance(context).apply(this);
    }

}
