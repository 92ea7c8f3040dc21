/*
 * Owns the active session and drives its lifecycle: logging in against the API, recording
 * conditions, logs and crashes as session messages, switching sessions to online mode and
 * uploading or cleaning sessions stored on disk. Subclasses supply login scheduling and the list
 * of session files to upload. Messages go to activeSession, which login replaces when a different
 * user signs in to a non-local session, and every online-mode switch runs in turn on one
 * background thread.
 */
package com.quatadex.android.logic;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.common.DebugInfo;
import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.messages.ConditionMessage;
import com.quatadex.android.messages.CrashMessage;
import com.quatadex.android.messages.LogMessage;
import com.quatadex.android.protocol.ApiAdapter;
import com.quatadex.android.protocol.ApiInterface;
import com.quatadex.android.protocol.login.LoginRequest;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.session.Session;
import com.quatadex.android.session.SessionCleaner;
import com.quatadex.android.session.SessionUploader;
import com.quatadex.android.session.Storage;
import com.quatadex.android.util.Common;
import com.quatadex.android.util.Protocol;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class AbstractClient {
  protected Context mContext;
  protected Session activeSession;
  private SessionUploader sessionUploader;
  protected ExecutorService switchToOnlineModeExecutor;
  protected ConditionWatcher conditionWatcher;
  protected SessionCleaner sessionCleaner;
  public static final String TAG = "Client";

  /**
   * Builds the condition watcher and an API-backed session up front, so activeSession is set
   * before any other method runs.
   */
  public AbstractClient(Context context) {
    mContext = context;
    switchToOnlineModeExecutor = Executors.newSingleThreadExecutor();
    conditionWatcher = new ConditionWatcher(mContext);
    activeSession = Session.fromApi(mContext);
    sessionCleaner = new SessionCleaner(context);
  }

  public Context getContext() {
    return mContext;
  }

  public ConditionWatcher getConditionWatcher() {
    return conditionWatcher;
  }

  public abstract void scheduleLogin(String apiKey, Version appVersion);

  /**
   * Clears stored credentials first, so a failed login leaves none. On OK it saves the
   * credentials, replaces a non-local session that belonged to another user, updates the session
   * from the response, switches it online, then uploads and cleans stored sessions; any other
   * status unhooks watchers and discards packets.
   */
  public LoginResponse login(Context context, String userName, String password) {
    AuthStorage.getInstance(context).clean();
    try {
      LoginRequest request = new LoginRequest();
      request.setInitialCondition(activeSession.getSessionInfo().getInitialCondition());
      LoginResponse loginResponse = ApiAdapter.getInstance().login(context, request, userName, password);

      if(loginResponse.status == LoginResponse.Status.OK) {
        // The anonymous account's credentials are never stored.
        if (!"anonymous@mail.example".equals(userName)) {
          AuthStorage.getInstance(context).setAuth(userName, password);
        }
        SessionInfo sessionInfo = activeSession.getSessionInfo();
        // A local session is kept and updated even when the user differs.
        if (!sessionInfo.isLocal() && !sessionInfo.getUser().equals(userName)) {
            LibLog.d(TAG, "Creating new session as user has changed");
            //create new session for current user
            activeSession = Session.fromApi(mContext);
        }
        activeSession.updateSessionInfo(loginResponse, userName);
        switchToOnlineMode(activeSession);
        finalizeLogin(loginResponse.testCycles);
      } else {
        if (loginResponse.status == LoginResponse.Status.BAD_ENVIRONMENT){
          Toast.makeText(mContext, "Your device has not been recognized. Consult http://sdk.example/ for more information.", Toast.LENGTH_SHORT).show();
        }
        finish();
      }
      return loginResponse;
    } catch (ApiInterface.ApiException e) {
      LoginResponse loginResponse = LoginResponse.getDefault();
      activeSession.getSessionInfo().setSessionKey(loginResponse.sessionKey);
      return loginResponse;
    }
  }

  /**
   * Rejects null data; the message is queued with the caller's timestamp without any filter check.
   */
  public void putCondition(double timestamp, String conditionData) {
    if(conditionData == null){
      throw new IllegalArgumentException("Condition data cannot be null.");
    }
    ConditionMessage message = new ConditionMessage(conditionData);
    message.setTimestamp(timestamp);
    activeSession.putMessage(message);
  }

  /**
   * Queued only when the session configuration includes the filter, using the current time rather
   * than a caller's timestamp.
   */
  public void putCondition(JSONObject conditionData, ConditionFilters.Filter filter) {
    boolean isFilterActive = activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter().contains(filter);
    if (isFilterActive) {
      ConditionMessage message = new ConditionMessage(conditionData.toString());
      message.setTimestamp(Common.getCurrentTimestamp());
      activeSession.putMessage(message);
    }
  }

  public void reportConditionChange(String changedConditions, ConditionFilters.Filter filter){
    // A null filter skips the check and always records the change.
    if (filter != null) {
      boolean isFilterActive = activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter().contains(filter);
      if (!isFilterActive){
          //condition filter not active.
          return;
      }
    }
    putCondition(Common.getCurrentTimestamp(), changedConditions);
  }

  /**
   * Drops the entry when the session cannot log or the string level is below the configured
   * minimum.
   */
  public void putLog(double timestamp, String level, String message, String tag, DebugInfo debugInfo){
    if (!activeSession.canLog()){
      return;
    }

    Protocol.MC.LogLevel minLevel = activeSession
            .getSessionInfo()
            .getBootstrap()
            .getConfiguration()
            .getMinLogLevel();

    if (!ConditionFilters.isLevelAtLeast(level, minLevel)) {
      return;
    }

    LogMessage logMessage = new LogMessage();
    logMessage.setTimestamp(timestamp);
    logMessage.setLevel(level);
    logMessage.setMessage(message);
    logMessage.setTag(tag);
    logMessage.setDebugInfo(debugInfo);
    activeSession.putMessage(logMessage);
  }

  /**
   * A null throwable is ignored; the crash file is created before the message is queued.
   */
  public void reportCrash(Throwable ex) {
    if(ex == null){
      return;
    }
    Session session = getActiveSession();
    Log.i(TAG, "Reporting crash to QuataDex.");
    CrashMessage message = new CrashMessage();
    message.setMessage(ex);
    message.setDebugInfo(DebugInfo.fromThrowable(ex));
    session.getStorage().createCrashFile();
    session.putMessage(message);
  }

  /**
   * Takes the stacktrace as text, for crashes reported without a Throwable object.
   */
  public void reportCrash(String message, String stacktrace){
    Session session = getActiveSession();
    Log.i(TAG, "Reporting crash to QuataDex.");
    CrashMessage crashMessage = new CrashMessage();
    crashMessage.setMessage(message);
    crashMessage.setDebugInfo(DebugInfo.fromString(stacktrace));
    session.getStorage().createCrashFile();
    session.putMessage(crashMessage);
  }

  public Session getActiveSession() {
    return activeSession;
  }

  /**
   * Watchers are unhooked only when a configuration exists; stored packets are discarded either
   * way.
   */
  protected void finish() {
    if (activeSession.getSessionInfo().getBootstrap().getConfiguration() != null && conditionWatcher != null) {
      conditionWatcher.unhookAll();
    }
    activeSession.getStorage().discardPackets();
    LibLog.d(TAG, "Finished work for QuataDex client");
  }

  public void switchToOnlineMode(final Session session) {
    // The executor has one thread, so switches queue in submission order and never overlap; this
    // call returns at once.
    switchToOnlineModeExecutor.execute(new Runnable() {
      @Override
      public void run() {
        session.switchToOnlineMode();
      }
    });
  }

  public void onNetworkConnection() {
    LibLog.i(TAG, "QuataDex detected network connection.");
    // A local session is switched online; otherwise only its buffered packets are flushed. Stored
    // sessions are uploaded in both cases.
    if (activeSession.getSessionInfo().isLocal()) {
      LibLog.d(TAG, "Active session switching to online mode");
      switchToOnlineMode(activeSession);
    } else {
      LibLog.d(TAG, "Active session flushing packets");
      activeSession.getStorage().flushPackets();
    }
    uploadStoredSessions();
  }

  protected void finalizeLogin(List testCycles) {
    uploadStoredSessions();
    cleanCompletedSessions();
  }

  protected void cleanCompletedSessions() {
    // The active session is never cleaned, even if listed as completed.
    for (String sessionKey : Storage.listCompletedSessions(mContext)) {
      if (!sessionKey.equals(activeSession.getSessionInfo().getSessionKey())) {
        sessionCleaner.clean(sessionKey);
      }
    }
  }

  public abstract File[] getSessionsToUpload();

  /**
   * Synchronized so two callers, such as finalizeLogin and onNetworkConnection, never walk the
   * stored sessions at the same time; the active session's own file is skipped.
   */
  public synchronized void uploadStoredSessions() {
    for (File sessionFile : getSessionsToUpload()) {

      final String sessionKey = sessionFile.getName();
      if (sessionKey.equals(activeSession.getSessionInfo().getSessionKey())) {
        continue;
      }

      final Session uploadedSession = Session.fromDisk(mContext, sessionFile);
      LibLog.d(TAG, "Starting upload of offline session " + sessionKey);

      // Local sessions, and every session while the uploader flag is off, go through the
      // online-mode switch; only finished online sessions reach the uploader.
      if (!SessionUploader.ENABLED_FOR_ONLINE_FINISHED || uploadedSession.getSessionInfo().isLocal()) {
        switchToOnlineMode(uploadedSession);
      } else {
        sessionUploader.moveToUpload(uploadedSession);
      }
    }
  }

  /**
   * Tries the stored credentials first and, only on BAD_CREDENTIALS, the anonymous account;
   * returns true when either login updates the local session, and false on any other status or an
   * API exception.
   */
  public static boolean getIdForLocalSession(Context context, Session localSession) {
    try {
      SessionInfo sessionInfo = localSession.getSessionInfo();
      LoginRequest loginRequest = new LoginRequest();
      loginRequest.setInitialCondition(sessionInfo.getInitialCondition());
      LoginResponse normalLoginResponse = ApiAdapter.getInstance().login(context, loginRequest,
              AuthStorage.getInstance(context).getUsername(),
              AuthStorage.getInstance(context).getPassword());
      if (normalLoginResponse.status == LoginResponse.Status.OK) {
        localSession.updateSessionInfo(normalLoginResponse, AuthStorage.getInstance(context).getUsername());
        return true;
      } else if (normalLoginResponse.status == LoginResponse.Status.BAD_CREDENTIALS) {
        LoginResponse anonLoginResponse = ApiAdapter.getInstance().login(context, loginRequest,
                "anonymous@mail.example", "");
        if (anonLoginResponse.status == LoginResponse.Status.OK) {
          localSession.updateSessionInfo(anonLoginResponse, AuthStorage.getInstance(context).getUsername());
          return true;
        } else {
            return false;
        }
      }
    } catch (ApiInterface.ApiException e) {
      return false;
    }
    return false;
  }
}
