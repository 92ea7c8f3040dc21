/*
 * Downloads and decodes one image on a worker thread and caches a successful bitmap under its URL.
 * It then posts the result, which may be null, to the callback on the thread that created the
 * task.
 */
package com.quatadex.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class ImageDownloadTask implements Runnable {
    Handler handler;

    final String url;
    final AsyncImageLoader.Callback callback;
    final SmallBitmapCache cache;

    public ImageDownloadTask(String url, AsyncImageLoader.Callback callback, SmallBitmapCache cache) {
        // new Handler() binds to the creating thread's Looper, so tasks must be built on a thread
        // that has one. AsyncImageLoader builds them on the thread that calls loadImage.
        this.handler = new Handler();

        this.url = url;
        this.callback = callback;
        this.cache = cache;
    }

    @Override
    public void run() {
        Bitmap bitmap = loadAndCache(url);
        Runnable deliveryRunnable = createDeliveryRunnable(bitmap, url, callback);
        // Delivery runs even when the download failed, with a null bitmap, so each request gets
        // exactly one callback.
        handler.post(deliveryRunnable);
    }

    Bitmap loadAndCache(String url) {
        Bitmap bitmap = download(url);
        if (bitmap != null) cache.put(url, bitmap);
        return bitmap;
    }

    /**
     * A malformed URL, an I/O failure, a null stream or data BitmapFactory cannot decode all give
     * null.
     */
    Bitmap download(String url) {
        try {
            URL imageUrl = new URL(url);
            InputStream input = (InputStream) imageUrl.getContent();
            if (input != null) return BitmapFactory.decodeStream(input);
        } catch (MalformedURLException exception) {

        } catch (IOException exception) {

        }

        return null;
    }

    static Runnable createDeliveryRunnable(final Bitmap bitmap, final String source,
            final AsyncImageLoader.Callback callback) {
        return new Runnable() {

            @Override
            public void run() {
                callback.onImageLoaded(bitmap, source);
            }
        };
    }

}
