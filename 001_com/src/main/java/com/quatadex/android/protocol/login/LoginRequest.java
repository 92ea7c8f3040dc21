/*
 * Builds the body of the login call as a JSON string. It holds the library version, mode,
 * application key, package name, application version, initial condition and the current timestamp.
 * The initial condition is the live ConditionWatcher value unless a JSON string was supplied
 * through setInitialCondition before toJson runs.
 */
package com.quatadex.android.protocol.login;

import android.content.Context;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.common.SdkProperties;
import com.quatadex.android.logic.ConditionWatcher;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.Request;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.util.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Login request - like identification, but also carries the package name
 *  and a timestamp.
 */
public class LoginRequest implements Request {

    /**
     * Null means the live full condition is sent; otherwise it is parsed as a JSON object when the
     * body is built.
     */
    String initialCondition;

    public void setInitialCondition(String initialCondition) {
        this.initialCondition = initialCondition;
    }

    @Override
    public String toJson(final Context context) {
        Version library = new Version(
                SdkProperties.getVersionNumber(context),
                SdkProperties.getVersionName(context));
        JSONObject object = new JSONObject();
        JsonUtils.safePut(object, "library_version", library.toJson());
        JsonUtils.safePut(object, "mode", MyApplication.mConfiguration.mode == QuataDex.Mode.QA ? "QA_MODE" : "MARKET_MODE");
        JsonUtils.safePut(object, "application_key", MyApplication.appInfo.getApiKey());
        // The package name of the given context is sent as the platform id.
        JsonUtils.safePut(object, "app_platform_id", context.getPackageName());
        JsonUtils.safePut(object, "application_version", MyApplication.appInfo.getVersion().toJson());
        // Three outcomes: no override sends ConditionWatcher's full condition; a parsable string
        // such as {"a":1} is sent as that object; an unparsable string sends an empty object. In
        // every case the key is present.
        if (initialCondition == null) {
            JsonUtils.safePut(object, "initial_condition", ConditionWatcher.getFullCondition(context));
        } else {
            try {
                JsonUtils.safePut(object, "initial_condition", new JSONObject(initialCondition));
            } catch (JSONException e) {
                JsonUtils.safePut(object, "initial_condition", new JSONObject());
            }
        }
        // Read each time toJson runs, so two calls on the same request can send different
        // timestamps.
        JsonUtils.safePut(object, "timestamp", Common.getCurrentTimestamp());
        return object.toString();
    }
}
