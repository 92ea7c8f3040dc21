/*
 * Routes app log calls into the active session. putLog turns null strings into empty ones,
 * attaches debug info built from a throwable that has a message, and hands the entry to the shared
 * client, which filters by the session's minimum level; isLoggable lets callers check that minimum
 * first by mapping an Android priority onto the protocol's levels.
 */
package com.quatadex.android.log;

import android.text.TextUtils;
import android.util.Log;

import com.quatadex.android.MyApplication;
import com.quatadex.android.common.DebugInfo;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.session.Session;
import com.quatadex.android.util.Common;
import com.quatadex.android.util.Protocol;

public class Logger {

    /**
     * Equal to the android.util.Log priorities, so callers can pass either and the switch in
     * mapLogLevelFromInt matches them.
     */
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    static final String QUATADEX_PACKAGE_NAME = "com.quatadex.android";

    /**
     * Returns false when no client exists or the session configuration is null; otherwise compares
     * the mapped level with the configured minimum.
     */
    public static boolean isLoggable(String tag, int level){
        AbstractClient client = MyApplication.mClient;
        if (client == null) {
            return false;
        }
        Session session = client.getActiveSession();
        final Protocol.MC.LogLevel logLevel = mapLogLevelFromInt(level);
        ConditionFilters cf = session.getSessionInfo().getBootstrap().getConfiguration();
        if (cf == null){
            return false;
        }
        return ConditionFilters.isLevelAtLeast(logLevel.level, cf.getMinLogLevel());
    }

    /**
     * Puts a log entry; debug info is attached only when the throwable has a message.
     */
    public static void putLog(String level, String tag, String message, Throwable tr){
        // A throwable with a null or empty message is logged without debug info, so its stack is
        // not attached.
        if (tr != null && !TextUtils.isEmpty(tr.getMessage())) {
            log(ensure(level), ensure(tag), ensure(message), DebugInfo.fromThrowable(tr));
        } else {
            log(ensure(level), ensure(tag), ensure(message), null);
        }
    }

    static String ensure(String value) {
        return value == null || value.length() == 0 ? "" : value;
    }

    /**
     * Maps log level based on com.quatadex.android.util.Protocol.MC.LogLevel enum
     * @param level
     * @return Protocol.MC.LogLevel enum value
     */
    public static Protocol.MC.LogLevel mapLogLevelFromInt(int level){
        // DEBUG folds into VERBOSE, and any unrecognized value, e.g. 42, also maps to VERBOSE.
        switch (level){
            case VERBOSE: return Protocol.MC.LogLevel.VERBOSE;
            case DEBUG: return Protocol.MC.LogLevel.VERBOSE;
            case INFO:return Protocol.MC.LogLevel.INFO;
            case WARN:return Protocol.MC.LogLevel.WARNING;
            case ERROR:return Protocol.MC.LogLevel.ERROR;
            case ASSERT:return Protocol.MC.LogLevel.FATAL;
            default : return Protocol.MC.LogLevel.VERBOSE;
        }
    }

    /**
     * Requires MyApplication.mClient to be set. The client's putLog compares level against the
     * minimum log level.
     */
    private static void log(String level, String tag, String message, DebugInfo debugInfo) {
        MyApplication.mClient.putLog(Common.getCurrentTimestamp(), level, message, tag, debugInfo);
    }

}
