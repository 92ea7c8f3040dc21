/*
 * Mirrors the static methods of android.util.Log. Each call first passes the line to the SDK's
 * Logger under one of the level strings defined here, then writes it to logcat and returns
 * logcat's result. Debug calls share the VERBOSE level string. wtf calls use FATAL but write to
 * logcat at error priority. Lines are forwarded only once QuataDex has set MyApplication.mClient;
 * earlier calls reach logcat alone.
 */
package com.quatadex.android;

import android.util.Log;

import com.quatadex.android.log.Logger;
import com.quatadex.android.util.Protocol;
import com.quatadex.android.util.StringUtil;

public class QuataDexLog {

    /**
     * These level strings are what Logger.putLog receives; they are separate from Android's
     * integer priorities.
     */
    public static final String QuataDex_FATAL = "FATAL";
    public static final String QuataDex_ERROR 	= "ERROR";
    public static final String QuataDex_WARNING 	= "WARNING";
    public static final String QuataDex_INFO 		= "INFO";
    public static final String QuataDex_VERBOSE 	= "VERBOSE";

    public static int v(String tag, String msg, Throwable tr) {
        log(QuataDex_VERBOSE, tag, msg, tr);
        return Log.v(tag, msg, tr);
    }

    public static int v(String tag, String msg) {
        log(QuataDex_VERBOSE, tag, msg);
        return Log.v(tag, msg);
    }

    /**
     * Debug lines are forwarded to Logger as VERBOSE, since there is no separate debug level
     * string.
     */
    public static int d(String tag, String msg, Throwable tr) {
        log(QuataDex_VERBOSE, tag, msg, tr);
        return Log.d(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        log(QuataDex_VERBOSE, tag, msg);
        return Log.d(tag, msg);
    }


    public static int i(String tag, String msg, Throwable tr) {
        log(QuataDex_INFO, tag, msg, tr);
        return Log.i(tag, msg, tr);
    }
    public static int i(String tag, String msg) {
        log(QuataDex_INFO, tag, msg);
        return Log.i(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        log(QuataDex_WARNING, tag, msg, tr);
        return Log.w(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        log(QuataDex_WARNING, tag, msg);
        return Log.w(tag, msg);
    }

    public static int w(String tag, Throwable tr) {
        log(QuataDex_WARNING, tag, null, tr);
        return Log.w(tag, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        log(QuataDex_ERROR, tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        log(QuataDex_ERROR, tag, msg);
        return Log.e(tag, msg);
    }

    public static int e(String tag, Throwable tr) {
        log(QuataDex_ERROR, tag, null, tr);
        return Log.w(tag, tr);
    }

    /**
     * Forwarded as FATAL, but written to logcat with Log.e rather than Log.wtf.
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        log(QuataDex_FATAL, tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    public static int wtf(String tag, String msg) {
        log(QuataDex_FATAL, tag, msg);
        return Log.e(tag, msg);
    }

    public static int wtf(String tag, Throwable tr) {
        log(QuataDex_FATAL, tag, null, tr);
        // The logcat text is tr.getMessage(), so tr must not be null.
        return Log.e(tag, tr.getMessage(), tr);
    }

    /**
     * Maps the Android priority to a Logger level, then forwards and prints the line. It returns
     * the byte counts of tag and message added together, not logcat's return value. An
     * IllegalStateException anywhere in the block leaves the result at 0.
     */
    public static int println(int priority, String tag, String msg) {
        Protocol.MC.LogLevel logLevel = Logger.mapLogLevelFromInt(priority);
        int byteCount = 0;
        try {
            log(logLevel.level, tag, msg);
            Log.println(priority, tag, msg);
            byteCount = StringUtil.countBytes(tag) + StringUtil.countBytes(msg);
        } catch (IllegalStateException ignored) { }
        return byteCount;
    }

    /**
     * Decided by Logger, not by android.util.Log.
     */
    public static boolean isLoggable(String tag, int level) {
        return Logger.isLoggable(tag, level);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Hands the line to the active session, at or above its minimum level. Before a session has
     * started there is no client to write to.
     */
    private static void log(String logLevel, String tag, String message, Throwable throwable) {
        if (MyApplication.mClient != null) {
            Logger.putLog(logLevel, tag, message, throwable);
        }
    }

    private static void log(String logLevel, String tag, String message) {
        log(logLevel, tag, message, null);
    }
}
