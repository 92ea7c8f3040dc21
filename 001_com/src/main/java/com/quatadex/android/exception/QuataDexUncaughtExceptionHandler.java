/*
 * Intercepts uncaught exceptions: logs the throwable, then on a new thread has the shared client
 * report the crash before passing the throwable to the previously installed default handler.
 */
package com.quatadex.android.exception;

import android.util.Log;

import com.quatadex.android.MyApplication;

public class QuataDexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = QuataDexUncaughtExceptionHandler.class.getSimpleName();

    /**
     * Read when the instance is constructed, so it holds the default handler that was in place
     * before this object existed.
     */
    Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    public void uncaughtException(final Thread thread, final Throwable ex) {
        Log.e(TAG, "QuataDex intercepted uncaught exception: " + ex.toString());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.mClient != null) {
                    MyApplication.mClient.reportCrash(ex);
                }

                if (previousExceptionHandler != null) {
                    previousExceptionHandler.uncaughtException(thread, ex);
                }
            }
        });

        t.start();
    }
}
