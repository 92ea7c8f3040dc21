/*
 * An ImageView that loads screenshot files through its own LocalAsyncImageLoader. It can load them
 * scaled and cached, optionally with a listener called once the image is shown, or at full size.
 */
package com.quatadex.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScreenshotImageView extends ImageView {

    LocalAsyncImageLoader localAsyncImageLoader;

    public ScreenshotImageView(Context context) {
        super(context);
        init();
    }

    public ScreenshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshotImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    void init(){
        // In the layout editor no loader is created, so the load methods there would hit a null
        // loader.
        if(isInEditMode()){
            return;
        }
        localAsyncImageLoader = new LocalAsyncImageLoader(this);
    }
    
    public void loadScaledBitmap(String ref){
        localAsyncImageLoader.loadScaled(ref);
    }
    
    public void loadBitmap(String ref){
        localAsyncImageLoader.loadOriginal(ref);
    }
    
    public void loadScaledBitmap(String ref,LocalAsyncImageLoader.LoadNotify loadNotify){
        localAsyncImageLoader.loadScaled(ref,loadNotify);
    }
    
}
