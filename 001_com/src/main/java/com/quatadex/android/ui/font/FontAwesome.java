/*
 * Supplies a raw font resource to AbstractFont as one lazily created shared instance. getInstance
 * builds it on the first call, and the private constructor keeps other code from making more.
 */
package com.quatadex.android.ui.font;

import android.content.Context;

import com.quatadex.android.R;

public class FontAwesome extends AbstractFont {
    private static FontAwesome mInstance;

    public static FontAwesome getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FontAwesome(context);
        }
        return mInstance;
    }

    private FontAwesome(Context context) {
        super(context);
    }

    @Override
    int getFontResourceId() {
        return R.raw.quatadex_font_awesome;
    }
}
