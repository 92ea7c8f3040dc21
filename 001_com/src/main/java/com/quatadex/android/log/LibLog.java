/*
 * Forwards messages to the matching android.util.Log method only while the client-logging default
 * returns true. The flag is read on every call, so changing it affects the next message, and each
 * level has overloads with and without a Throwable.
 */
package com.quatadex.android.log;

import android.util.Log;

import com.quatadex.android.config.Defaults;

public final class LibLog {

    /**
     * Not used by the methods here; each call logs under the tag its caller passes.
     */
    public static final String TAG = "QuataDex";

    public static void v(String tag, String msg, Throwable tr) {
        // When the flag is false the message and throwable are dropped, not buffered.
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.v(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.v(tag, msg);
        }
    }
    
    public static void d(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.d(tag, msg, tr);
        }
    }
    
    public static void d(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue()) {
            Log.e(tag, msg);
        }
    }
}
