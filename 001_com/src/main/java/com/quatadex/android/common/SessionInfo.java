/*
 * Describes one session: its key, initial condition, bootstrap data, test cycle and user. It
 * persists the session as JSON in a file. readFromFile parses what writeToFile wrote. It falls
 * back to a default session when the file is empty or not valid JSON. That default carries a
 * freshly generated key with the local prefix, which isLocal tests for. equals and hashCode both
 * use all five fields.
 */
package com.quatadex.android.common;

import android.text.TextUtils;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.model.Bootstrap;
import com.quatadex.android.session.TestCycle;
import com.quatadex.android.util.Files;
import com.quatadex.android.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo {
    private final static String TAG = SessionInfo.class.getSimpleName();

    private static final String INITIALCONDITION_KEY = "initialCondition";
    public static final String DEFAULT_INITIALCONDITION = "";
    private String initialCondition = DEFAULT_INITIALCONDITION;

    private static final String TEST_CYCLE_KEY = "testCycle";
    private TestCycle testCycle = TestCycle.getDefault();

    private static final String SESSION_KEY = "sessionKey";
    private String sessionKey;

    private static final String BOOTSTRAP_KEY = "bootstrap";
    private Bootstrap bootstrap = Bootstrap.getDefault();

    /**
     * isLocal tests for this prefix, and generateLocalSessionKey puts it in front of a random
     * string.
     */
    private static final String SESSION_LOCAL_PREFIX = "$local$";

    private static final String USER_KEY = "user";
    private String user = "";

    public SessionInfo(String initialCondition, String sessionKey,
                       Bootstrap bootstrap, TestCycle testCycle, String user) {
        this.initialCondition = initialCondition;
        this.sessionKey = sessionKey;
        this.bootstrap = bootstrap;
        this.testCycle = testCycle;
        this.user = user;
    }

    /*
     * A session is local when its key carries the local prefix
     * */
    public boolean isLocal() {
        // A null key throws NullPointerException here. An empty key, which fromJSONObject gives
        // when the key is missing, counts as not local.
        return sessionKey.startsWith(SESSION_LOCAL_PREFIX);
    }

    public static String generateLocalSessionKey() {
        return SESSION_LOCAL_PREFIX + StringUtil.randomString();
    }


    public String getInitialCondition() {
        return initialCondition;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        // An empty or null key is rejected with an error log and the current key is kept, so this
        // setter cannot clear the key.
        if (TextUtils.isEmpty(sessionKey)) {
            LibLog.e(TAG, "Cannot set session key to empty one");
        } else {
            this.sessionKey = sessionKey;
        }
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    public TestCycle getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(TestCycle testCycle) {
        this.testCycle = testCycle;
    }

    public static SessionInfo fromJSONObject(JSONObject json) {
        // optString returns an empty string for a missing key, so an old or partial file still
        // builds a session rather than failing.
        String initialCondition = json.optString(INITIALCONDITION_KEY);
        String sessionKey = json.optString(SESSION_KEY);
        // optJSONObject yields null for a missing or non-object value, and that null is what the
        // Bootstrap and TestCycle parsers receive.
        Bootstrap bootstrap = Bootstrap.fromJSONObject(json.optJSONObject(BOOTSTRAP_KEY));
        TestCycle testCycle = TestCycle.fromJson(json.optJSONObject(TEST_CYCLE_KEY));

        // The explicit empty default keeps user non-null even when the key is absent.
        String user = json.optString(USER_KEY, "");

        return new SessionInfo(initialCondition, sessionKey, bootstrap, testCycle, user);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(INITIALCONDITION_KEY, this.initialCondition);
            json.put(SESSION_KEY, this.sessionKey);
            json.put(BOOTSTRAP_KEY, this.bootstrap.toJson());
            json.put(TEST_CYCLE_KEY, this.testCycle.toJson());
            json.put(USER_KEY, this.user);
        } catch (JSONException e) {
        }
        return json;
    }

    public static SessionInfo readFromFile(File f) {
        String json = Files.readFile(f, 0L);
        // Both fallbacks and the parse path return a new SessionInfo, so callers never receive
        // null from this method.
        if (TextUtils.isEmpty(json)) {
            return getDefault();
        }
        try {
            return SessionInfo.fromJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            return getDefault();
        }
    }

    private static SessionInfo getDefault() {
        // Each call generates a new random local key, so two default sessions differ in key and
        // are not equal by equals.
        return new SessionInfo(DEFAULT_INITIALCONDITION, generateLocalSessionKey(), Bootstrap.getDefault(), TestCycle.getDefault(), "");
    }

    /**
     * Any local key is accepted here whatever its random part, unlike equals, which compares the
     * exact key.
     */
    private static boolean isDefault(SessionInfo si) {
        return (si != null) &&
                (si.getUser().equals("")) &&
                (si.isLocal()) &&
                (si.getBootstrap().equals(Bootstrap.getDefault())) &&
                (si.getInitialCondition().equals(DEFAULT_INITIALCONDITION)) &&
                (si.getTestCycle().equals(TestCycle.getDefault()));
    }

    public void writeToFile(File f) {
        try {

            // The second argument, false, opens the file for overwrite rather than append, so each
            // write replaces the whole file.
            FileWriter out = new FileWriter(f, false);
            try {
                out.write(this.toJson().toString());
            } finally {
                out.close();
            }
        } catch (IOException ioe) {
            LibLog.e(TAG, "Could not write session info to file.");
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionInfo that = (SessionInfo) o;

        if (bootstrap != null ? !bootstrap.equals(that.bootstrap) : that.bootstrap != null)
            return false;
        if (initialCondition != null ? !initialCondition.equals(that.initialCondition) : that.initialCondition != null)
            return false;
        if (sessionKey != null ? !sessionKey.equals(that.sessionKey) : that.sessionKey != null)
            return false;
        if (testCycle != null ? !testCycle.equals(that.testCycle) : that.testCycle != null)
            return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the multiplier 31, so sessions that are
        // equal also hash alike.
        int result = initialCondition != null ? initialCondition.hashCode() : 0;
        result = 31 * result + (testCycle != null ? testCycle.hashCode() : 0);
        result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
        result = 31 * result + (bootstrap != null ? bootstrap.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SessionInfo{" +
                "initialCondition='" + initialCondition + '\'' +
                ", testCycle=" + testCycle +
                ", sessionKey='" + sessionKey + '\'' +
                ", bootstrap=" + bootstrap +
                ", user='" + user + '\'' +
                '}';
    }
}
