/*
 * Loads bitmaps by URL. A hit in the shared byte-sized SmallBitmapCache answers at once on the
 * caller's thread. A miss hands an ImageDownloadTask to a three-thread pool, and that task caches
 * the result and posts it back through the Callback.
 */
package com.quatadex.android.ui.util;

import android.graphics.Bitmap;

import com.quatadex.android.QuataDexLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class AsyncImageLoader {
    private static final String TAG = AsyncImageLoader.class.getSimpleName();

    SmallBitmapCache cache;
    ExecutorService executor;

    public AsyncImageLoader() {
        executor = Executors.newFixedThreadPool(3);
        // A byte budget of 4 MB, shared by every loader.
        cache = SmallBitmapCache.getInstance(4 * 1024 * 1024);
    }

    /**
     * Stops the pool and tries to interrupt running downloads, then empties the cache that every
     * loader shares. After this, every later miss is rejected by the executor and only logged.
     */
    public void cancel() {
        executor.shutdownNow();
        cache.evictAll();
    }

    public void loadImage(String url, Callback callback) {
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            callback.onImageLoaded(bitmap, url);
        } else {
            loadImageAsync(url, callback);
        }
    }

    void loadImageAsync(String url, Callback callback) {
        try {
            ImageDownloadTask task = new ImageDownloadTask(url, callback, cache);
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            QuataDexLog.w(TAG, "Executor was unable to complete a task.");
        }
    }

    public static interface Callback {
        void onImageLoaded(Bitmap bitmap, String source);
    }
}
