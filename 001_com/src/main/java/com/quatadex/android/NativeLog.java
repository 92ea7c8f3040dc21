/*
 * Bridges log lines and crashes from native code into the SDK. nativeLog sends native logs through
 * Logger.putLog at the given level. nativeCrash reports a new throwable carrying the message
 * through the client that QuataDex.init stored in MyApplication.
 */
package com.quatadex.android;

import com.quatadex.android.log.Logger;

public class NativeLog {
    // Wraps the native location in a throwable with a single stack frame.
    public static void nativeLog(String level,
                                 String file,
                                 int line,
                                 String function,
                                 String tag,
                                 String message,
                                 String trace) {
        Throwable throwable = new Throwable(trace);
        throwable.setStackTrace(new StackTraceElement[]{ new StackTraceElement("Native Trace Element", function, file, line) });
        Logger.putLog(level, tag, message, throwable);
    }


    public static void nativeCrash(String file,
                                   String function,
                                   String message) {
        // This needs a started session, because mClient is only assigned by QuataDex.init. The
        // file and function arguments are not used.
        MyApplication.mClient.reportCrash(new Throwable(message));
    }
}
