/*
 * Declares the four server calls that ApiAdapter implements, the shared log tag, and the checked
 * ApiException every call may throw. NO_INTERNET_INTERFACE is a second implementation for the case
 * where the INTERNET permission is missing. Each of its methods logs which call was blocked and
 * throws ApiException naming that permission, so callers handle a missing permission the same way
 * as a failed request.
 */
package com.quatadex.android.protocol;

import android.content.Context;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.identify.IdentifyRequest;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.protocol.login.LoginRequest;
import com.quatadex.android.protocol.login.LoginResponse;
import com.quatadex.android.protocol.resetpasscode.ResetPasscodeResponse;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Interface for the API calls.
 */
public interface ApiInterface {

    /**
     * Interface fields are implicitly public static final; both implementations use this tag for
     * their log lines.
     */
    String API = "QuataDex_API";

    /**
     *
     * @param context Application context
     * @param request Identification request
     * @return Parsed identification response
     * @throws ApiException
     */
    IdentifyResponse identify(Context context, IdentifyRequest request) throws ApiException;

    /**
     * username and password are passed through unchanged; ApiAdapter hands them to Network with
     * the request.
     */
    LoginResponse login(Context context, LoginRequest request, String username, String password) throws ApiException;

    JSONObject messages(Context context, String json, String username, String password) throws ApiException;

    /**
     * route is the full path to post to, chosen by the caller.
     */
    ResetPasscodeResponse resetPasscode(Context context, String route, String email) throws ApiException;

    /**
     * Extends IOException, so a catch for IOException also catches it. One constructor keeps the
     * failure as the cause, the other carries only a message.
     */
    static class ApiException extends IOException {
        public ApiException(Exception e) {
            super(e);
        }

        public ApiException(String message) {
            super(message);
        }
    }

    /**
     * None of its methods touch the network. The target names passed to logNoInternet are log
     * labels only and differ from the routes ApiAdapter uses.
     */
    public static final ApiInterface NO_INTERNET_INTERFACE = new ApiInterface() {

        @Override
        public IdentifyResponse identify(Context context, IdentifyRequest request) throws ApiException {
            logNoInternet("device/identify");
            throw new ApiException("Missing " + android.Manifest.permission.INTERNET + " permission");
        }

        @Override
        public LoginResponse login(final Context context, LoginRequest request, String username, String password) throws ApiException {
            logNoInternet("device/login");
            throw new ApiException("Missing " + android.Manifest.permission.INTERNET + " permission");
        }

        @Override
        public JSONObject messages(final Context context, String json, String username, String password) throws ApiException {
            logNoInternet("device/messages");
            throw new ApiException("Missing " + android.Manifest.permission.INTERNET + " permission");
        }

        @Override
        public ResetPasscodeResponse resetPasscode(final Context context, String route, String email) throws ApiException {
            logNoInternet("resetpasscode");
            throw new ApiException("Missing " + android.Manifest.permission.INTERNET + " permission");
        }

        // Writes two info lines: the blocked target and the missing permission.
        void logNoInternet(String target) {
            LibLog.i(API, "Can't run target: " + target);
            LibLog.i(API, "Missing " + android.Manifest.permission.INTERNET + " permission");
        }
    };
}
