/*
 * Loads a font shipped as a raw resource and exposes it as a Typeface that apply sets on a
 * TextView. The constructor copies the resource into the cache directory, naming the file after
 * the subclass's resource id, and then builds the Typeface from that file. An IOException during
 * the copy leaves font null.
 */
package com.quatadex.android.ui.font;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractFont {
    public Typeface font;

    public AbstractFont(Context context) {
        // Typeface is loaded from a file, so the raw resource is copied into the cache dir first
        InputStream fontInputStream = context.getResources().openRawResource(getFontResourceId());
        File cacheFile = new File(context.getCacheDir(), "font" + getFontResourceId());
        try {
            byte[] buffer = new byte[fontInputStream.available()];
            int len;
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
            while ((len = fontInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            font = Typeface.createFromFile(cacheFile);
        } catch (IOException ignored) {
        }
    }

    /**
     * Called twice from the superclass constructor, before subclass fields are initialized, so
     * implementations must return a constant and not rely on instance state.
     */
    abstract int getFontResourceId();

    public void apply(TextView textView) {
        // Passes null when loading failed.
        textView.setTypeface(font);
    }
}
