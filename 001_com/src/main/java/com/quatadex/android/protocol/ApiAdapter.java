/*
 * Sends each API call as a JSON body to a server route and returns the JSON reply; identify, login
 * and resetPasscode then parse that reply into a typed response, while messages returns it raw.
 * All four public calls pass through doRequestWithLogs, which serializes the request, sends it
 * with Network, and turns an IOException into ApiException. Logging of requests, responses and
 * errors happens only while LOG_API is true. Callers obtain the object only through getInstance,
 * which creates one instance on first use and keeps it in a static field.
 */
package com.quatadex.android.protocol;

import android.content.Context;
import android.util.Log;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.messages.MessagesRequest;
import com.quatadex.android.protocol.identify.IdentifyRequest;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.protocol.login.LoginRequest;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.resetpasscode.ResetPasscodeRequest;
import com.quatadex.android.protocol.resetpasscode.ResetPasscodeResponse;
import com.quatadex.android.util.Network;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Native Java implementation of API to QuataDex endpoints
 */

public class ApiAdapter implements ApiInterface {

    /**
     * Private and assigned nowhere in this class, so it stays false and the three log helpers
     * below return before logging anything.
     */
    private static boolean LOG_API = false;
    private static ApiAdapter mInstance = null;

    /**
     * Returns the shared api implementation, creating it on first use.
     *
     * @return the singleton instance
     */
    public static ApiAdapter getInstance() {
        // The first call creates the instance and every later call returns that same stored
        // object.
        if (mInstance == null) {
            mInstance = new ApiAdapter();
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private ApiAdapter() {

    }

    @Override
    public IdentifyResponse identify(final Context context, IdentifyRequest request) throws ApiException {
        // Identify passes no credentials, unlike login and messages, which take them from the
        // caller.
        String route = "/bug.php?ac=identify";
        JSONObject responseObject = doRequestWithLogs(context, route, request, null, null);
        return IdentifyResponse.fromJson(responseObject);
    }

    @Override
    public LoginResponse login(final Context context, LoginRequest request, String username, String password) throws ApiException {
        String route = "/bug.php?ac=login";
        JSONObject responseObject = doRequestWithLogs(context, route, request, username, password);
        return LoginResponse.fromJson(responseObject);
    }

    /**
     * Wraps the caller's JSON string in a MessagesRequest and returns the server's JSONObject
     * without parsing it into a model.
     */
    @Override
    public JSONObject messages(final Context context, String json, String username, String password) throws ApiException {
        String route = "/bug.php?ac=messages";
        return doRequestWithLogs(context, route, new MessagesRequest(json), username, password);
    }

    /**
     * Unlike the other calls, the route comes from the caller rather than a fixed string, and no
     * credentials are sent, only the email in the request body.
     */
    @Override
    public ResetPasscodeResponse resetPasscode(final Context context, String route, String email) throws ApiException {
        ResetPasscodeRequest request = new ResetPasscodeRequest(email);
        JSONObject responseObject = doRequestWithLogs(context, route, request, null, null);
        return ResetPasscodeResponse.fromJson(responseObject);
    }

    /**
     * Steps run in order: build the body, log it, send it, log the reply. Only IOException is
     * caught; it is logged and rethrown wrapped in ApiException, so callers handle a single
     * exception type. Null username and password are passed straight to Network, as identify and
     * resetPasscode do.
     */
    JSONObject doRequestWithLogs(final Context context, final String route, final Request request, final String username, final String password) throws ApiException {
        try {
            String body = request.toJson(context);
            logRequest(route, body);
            JSONObject response = new Network().sendRequest(route, body, username, password);
            // String.valueOf turns a null response into the text "null" rather than handing null
            // to the logger.
            logResponse(route, String.valueOf(response));
            return response;
        } catch (IOException e) {
            logError(route, e);
            throw new ApiException(e);
        }
    }

    private void logRequest(String route, String body) {
        if (!LOG_API) {
            return;
        }
        LibLog.i(API, "Request to: " + route);
        LibLog.i(API, "With body:");
        LibLog.i(API, body);
    }

    private void logResponse(String route, String response) {
        if (!LOG_API) {
            return;
        }
        LibLog.i(API, "Return from: " + route);
        LibLog.i(API, "With response:");
        LibLog.i(API, response);
    }

    private void logError(String route, Exception e) {
        if (!LOG_API) {
            return;
        }
        LibLog.i(API, "Exception from: " + route);
        // Logs the whole stack trace of the exception as one string, not just its message.
        LibLog.i(API, Log.getStackTraceString(e));
    }
}
