/*
 * A Button that draws its text in the Montserrat typeface. Both constructors call init to apply
 * the font.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.quatadex.android.ui.font.FontMontserrat;

public class MontserratButton extends Button {
    public MontserratButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MontserratButton(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // In the layout editor preview the font is not applied and the button keeps its default
        // typeface.
        if (isInEditMode()) return;
        FontMontserrat.getInstance(context).apply(this);
    }
}
