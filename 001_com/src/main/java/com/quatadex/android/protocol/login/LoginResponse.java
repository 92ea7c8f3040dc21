/*
 * Holds the parsed reply to the login call: status, session key, bootstrap and test cycles, in
 * public mutable fields. fromJson fills the other fields only when the status is OK. getDefault
 * builds an OK response without any server reply, using a locally generated session key, the
 * default bootstrap and an empty test cycle list. equals and hashCode both use all four fields.
 */
package com.quatadex.android.protocol.login;

import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.protocol.model.Bootstrap;
import com.quatadex.android.session.TestCycle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginResponse {

    public Status status;
    public String sessionKey;
    public Bootstrap bootstrap;
    /**
     * A raw List filled by TestCycle.fromJsonArray, or an empty ArrayList in getDefault.
     */
    public List testCycles;

    public static LoginResponse fromJson(JSONObject object) {
        LoginResponse response = new LoginResponse();
        // A missing status becomes "", which fromString maps to UNKNOWN.
        response.status = Status.fromString(object.optString("status", ""));
        // For any status other than OK, sessionKey, bootstrap and testCycles stay null, so callers
        // should check status before reading them.
        if (response.status != Status.OK) {
            return response;
        }
        // When the reply has no "session_key", a locally generated key is used instead.
        response.sessionKey = object.optString("session_key", SessionInfo.generateLocalSessionKey());
        response.bootstrap = Bootstrap.fromJSONObject(object.optJSONObject("bootstrap"));
        response.testCycles = TestCycle.fromJsonArray(object.optJSONArray("ut_test_cycles"));
        return response;
    }

    public static LoginResponse getDefault() {
        LoginResponse response = new LoginResponse();
        response.status = Status.OK;
        response.sessionKey = SessionInfo.generateLocalSessionKey();
        response.bootstrap = Bootstrap.getDefault();
        response.testCycles = new ArrayList();
        return response;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "status=" + status +
                ", sessionKey='" + sessionKey + '\'' +
                ", bootstrap=" + bootstrap +
                ", testCycles=" + testCycles +
                '}';
    }

    public static enum Status {
        OK,
        BAD_REQUEST,
        BAD_CREDENTIALS,
        BAD_APPLICATION,
        BAD_MODE,
        BAD_LIBRARY,
        BAD_ENVIRONMENT,
        APPLICATION_INACTIVE,
        TOO_MANY_DEVICES,
        BAD_CONDITION,
        BAD_TIMESTAMP,
        INTERNAL_ERROR,
        /**
         * UNKNOWN is the result for any status string that names no other constant.
         */
        UNKNOWN,;

        /**
         * Matching ignores case, so "bad_credentials" gives BAD_CREDENTIALS. Null, an empty string
         * or an unmatched name such as "expired" gives UNKNOWN.
         */
        public static Status fromString(String string) {
            if (string != null) {
                for (Status value : Status.values()) {
                    if (string.equalsIgnoreCase(value.name())) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoginResponse that = (LoginResponse) o;

        // Each field is compared with null-safe checks, so two responses with the same null fields
        // are equal.
        if (bootstrap != null ? !bootstrap.equals(that.bootstrap) : that.bootstrap != null)
            return false;
        if (sessionKey != null ? !sessionKey.equals(that.sessionKey) : that.sessionKey != null)
            return false;
        if (status != that.status) return false;
        if (testCycles != null ? !testCycles.equals(that.testCycles) : that.testCycles != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals, with a null field counting as 0 and each step
        // multiplying by 31, so equal responses have equal hashes.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
        result = 31 * result + (bootstrap != null ? bootstrap.hashCode() : 0);
        result = 31 * result + (testCycles != null ? testCycles.hashCode() : 0);
        return result;
    }
}
