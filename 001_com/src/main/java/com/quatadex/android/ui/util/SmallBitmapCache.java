/*
 * One process-wide LRU cache of bitmaps keyed by string, bounded by the total bytes of the bitmaps
 * it holds.
 */
package com.quatadex.android.ui.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.LruCache;

@SuppressLint("NewApi")
public class SmallBitmapCache extends LruCache<String, Bitmap> {

    private static SmallBitmapCache mInstance;
    
    public static SmallBitmapCache getInstance(int cacheSize){
        // The size only takes effect on the first call; every later call returns that same
        // instance whatever size it passes.
        if(mInstance == null){
            mInstance = new SmallBitmapCache(cacheSize);
        }
        return mInstance;
    }
 
    private SmallBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Charges the pixel bytes. Example: a 100x50 bitmap with 400 bytes per row costs 20000.
        return value.getRowBytes() * value.getHeight();
    }
    
}
