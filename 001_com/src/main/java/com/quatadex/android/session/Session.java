/*
 * Ties a session's info to its on-disk storage and decides whether messages may be stored. A
 * session either starts fresh with a generated local key and default bootstrap and test cycle, or
 * is rebuilt from a directory whose stored info is read back. After login, updateSessionInfo swaps
 * in the server key and bootstrap and writes them to storage, and switchToOnlineMode then flushes
 * packets.
 */
package com.quatadex.android.session;

import android.content.Context;

import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.logic.ConditionWatcher;
import com.quatadex.android.messages.BaseMessage;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.model.Bootstrap;
import com.quatadex.android.protocol.model.Permission;

import java.io.File;

public class Session {

    public static final String TAG = Session.class.getSimpleName();

    private Context mContext;

    private SessionInfo sessionInfo;

    Storage storage = null;

    private Session(Context context) {
        mContext = context;
    }

    public static Session fromApi(Context context) {
        Session session = new Session(context);
        session.sessionInfo = new SessionInfo(ConditionWatcher.getFullCondition(context).toString(), SessionInfo.generateLocalSessionKey(), Bootstrap.getDefault(), TestCycle.getDefault(), "");
        session.storage = Storage.fromApi(context, session.sessionInfo);
        return session;
    }

    public static Session fromDisk(Context context, File sessionDir) {
        Session session = new Session(context);
        session.storage = Storage.fromDisk(context, sessionDir);
        session.sessionInfo = session.storage.readSessionInfoFromDisk();
        return session;
    }

    /**
     * Only DONT_LOG blocks logging; every other permission, NONE included, allows it.
     */
    public boolean canLog() {
        return sessionInfo.getBootstrap().permission != Permission.DONT_LOG;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Checks permission before null message or storage, so a session barred from logging returns
     * false for any input.
     */
    public synchronized boolean putMessage(BaseMessage message) {
        if (!canLog()) {
            // no logging allowed
            return false;
        }
        if (message == null) {
            // bad message
            return false;
        }
        if (storage == null) {
            // storage somehow doesn't exist
            return false;
        }
        storage.putMessage(message);
        return true;
    }

    public boolean switchToOnlineMode() {
        String sessionKey = getSessionInfo().getSessionKey();
        if (!storage.exists()) {
            LibLog.v(TAG, "Switching to ONLINE mode " + sessionKey + "; storage doesn't exist; ignoring");
            return false;
        }
        LibLog.v(TAG, "Switching to ONLINE mode " + sessionKey);
        // Session info is read again for the second check, so packets are flushed only if the
        // session is no longer local by then and logging is allowed.
        if (getSessionInfo().isLocal()) {
            AbstractClient.getIdForLocalSession(mContext, this);
        }
        if (!getSessionInfo().isLocal() && canLog()) {
            storage.flushPackets();
        }
        return true;
    }

    public void updateSessionInfo(LoginResponse loginResponse, String userEmail) {
        // Keeps the initial condition and test cycle from the current info, takes the key and
        // bootstrap from the response, and persists the result.
        sessionInfo = new SessionInfo(getSessionInfo().getInitialCondition(), loginResponse.sessionKey, loginResponse.bootstrap, getSessionInfo().getTestCycle(), userEmail);
        storage.updateSessionInfo(sessionInfo);
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }
}
