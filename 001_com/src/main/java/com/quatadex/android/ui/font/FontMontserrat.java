/*
 * Supplies the bold raw font resource to AbstractFont, with a shared instance from getInstance.
 * The constructor is public, so extra instances can be built, and each one rewrites the same cache
 * file.
 */
package com.quatadex.android.ui.font;

import android.content.Context;

import com.quatadex.android.R;

public class FontMontserrat extends AbstractFont {
    private static FontMontserrat mInstance;

    public static FontMontserrat getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FontMontserrat(context);
        }
        return mInstance;
    }

    public FontMontserrat(Context context) {
        super(context);
    }

    @Override
    int getFontResourceId() {
        return R.raw.quatadex_font_montserrat_bold;
    }
}
