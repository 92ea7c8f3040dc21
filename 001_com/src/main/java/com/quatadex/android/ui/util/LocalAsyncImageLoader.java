/*
 * Decodes local image files off the main thread into one ImageView, either at full size or scaled
 * to the screenshot dimension resources. Scaled results are stored in the shared SmallBitmapCache
 * by path, so a repeated path is shown at once. Otherwise a BitmapDecodeTask decodes the file,
 * scales it and caches it, then sets the bitmap on the UI thread. The LoadNotify listener runs
 * whenever a non-null bitmap is shown.
 */
package com.quatadex.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quatadex.android.R;
import com.quatadex.android.log.LibLog;

public class LocalAsyncImageLoader {

    ImageView mImageView;

    /**
     * One Timer is shared by every task of this loader.
     */
    Timer timer = new Timer();
    /**
     * A do-nothing default, so notifying never needs a null check.
     */
    LoadNotify loadNotify = new LoadNotify() {
        
        @Override
        public void loadNotify() {
            
        }
    };

    public LocalAsyncImageLoader(ImageView iv) {
        mImageView = iv;
    }

    public void loadScaled(String ref) {
         // The cache size is fixed by whichever getInstance call runs first in the process. The 10
         // here matters only if no cache exists yet.
         Bitmap b = SmallBitmapCache.getInstance(10).get(ref);
         if (b == null) {
             BitmapDecodeTask task = new BitmapDecodeTask(true);
             task.execute(ref);
         }else{
             mImageView.setImageBitmap(b);
             loadNotify.loadNotify();
         }
    }

    /**
     * Always decodes the file again; full-size bitmaps are neither looked up in nor stored in the
     * cache.
     */
    public void loadOriginal(String ref) {
        BitmapDecodeTask task = new BitmapDecodeTask(false);
        task.execute(ref);
    }
    
    /**
     * The listener replaces the current one for this load and all later loads on this loader.
     */
    public void loadScaled(String ref,LoadNotify loadNotify){
        this.loadNotify=loadNotify;
        loadScaled(ref);
    }

    class BitmapDecodeTask extends AsyncTask<String, Integer, Bitmap> {

        private boolean scaled;

        public BitmapDecodeTask(boolean isScaled) {
            scaled = isScaled;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm = null;
            try {
                // A null path returns null, and deliverBitmap then clears the image without
                // notifying.
                if (params[0] == null)
                    return bm;
                timer.start();
                Bitmap bmp = BitmapFactory.decodeFile(params[0]);
                if (bmp == null)
                    return null;
                if (!scaled) {
                    timer.stop("Big bitmap");
                    return bmp;
                }
                float dstHeight;
                float dstWidth;
                // The longer side is fixed to its dimension resource and the other side follows
                // the ratio. Example: an 800x400 file with a width resource of 200 becomes
                // 200x100.
                if (bmp.getWidth() > bmp.getHeight()) {
                    dstWidth = mImageView.getContext().getResources().getDimension(R.dimen.quatadex_screenshot_width);
                    dstHeight = dstWidth / bmp.getWidth() * bmp.getHeight();
                } else {
                    dstHeight = mImageView.getContext().getResources()
                            .getDimension(R.dimen.quatadex_screenshot_height);
                    dstWidth = dstHeight / bmp.getHeight() * bmp.getWidth();
                }
                bm = Bitmap.createScaledBitmap(bmp, (int) dstWidth, (int) dstHeight, true);
                // At the target size already, the same bitmap comes back and stays in use.
                if (bm != bmp) bmp.recycle();
                timer.stop("Small bitmap");
                if (scaled)
                    SmallBitmapCache.getInstance(10).put(params[0], bm);
            } catch (OutOfMemoryError e) {
                LibLog.i("LocalAsyncImageLoader", "Image to big to load " + params[0]);
                bm = BitmapFactory.decodeResource(mImageView.getResources(), R.drawable.quatadex_ic_warn);
            }
            return bm;
        }

        protected void deliverBitmap(Bitmap bm) {
            super.onPostExecute(bm);
            mImageView.setImageBitmap(bm);
            if (null != bm) {
                loadNotify.loadNotify();
            }
        };

        @Override
        protected void onPostExecute(Bitmap bm) {
            deliverBitmap(bm);
        }
    }
    
    public static interface LoadNotify{
        void loadNotify(); 
    }
}
