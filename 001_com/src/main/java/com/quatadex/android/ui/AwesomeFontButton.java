/*
 * A Button that draws its text in the FontAwesome typeface. Both constructors call init to apply
 * the font.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.quatadex.android.ui.font.FontAwesome;

public class AwesomeFontButton extends Button {
    public AwesomeFontButton(Context context) {
        super(context);
        init(context);
    }

    public AwesomeFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        // In the layout editor preview the font is not applied and the button keeps its default
        // typeface.
        if (isInEditMode()) return;
        FontAwesome.getInstance(context).apply(this);
    }
}
