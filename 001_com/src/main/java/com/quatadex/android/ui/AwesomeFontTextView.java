/*
 * A TextView that draws its text in the FontAwesome typeface. Both constructors call init to apply
 * the font.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quatadex.android.ui.font.FontAwesome;

public class AwesomeFontTextView extends TextView {

    public AwesomeFontTextView(Context context) {
        super(context);
        init(context);
    }

    public AwesomeFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        // In the layout editor preview the font is not applied and the view keeps its default
        // typeface.
        if (isInEditMode()) return;
        FontAwesome.getInstance(context).apply(this);
    }

}
