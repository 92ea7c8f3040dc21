/*
 * Holds the parsed reply to the identify call: status, bootstrap, users, splash message and
 * endpoints. fromJson reads each part with opt getters, so a missing key gives an empty status
 * string or a null object. That value is handed to the matching model's factory, which decides how
 * to handle it. toJson writes the five parts back under the same keys and returns a string.
 */
package com.quatadex.android.protocol.identify;

import com.quatadex.android.common.User;
import com.quatadex.android.logic.IdentifyResult;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.Bootstrap;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.protocol.model.Endpoints;
import com.quatadex.android.protocol.model.SplashMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response to the identification request.
 */
public class IdentifyResponse {

    /**
     * The simple class name, "IdentifyResponse".
     */
    public final static String TAG = IdentifyResponse.class.getSimpleName();

    IdentifyResult result;
    Bootstrap bootstrap;
    /**
     * A raw List; its elements are whatever User.fromJsonArray produces.
     */
    List users;
    SplashMessage splashMessage;
    Endpoints endpoints;

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public IdentifyResult getResult() {
        return result;
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    /**
     * Returns the configuration held inside the bootstrap rather than a separate field.
     */
    public ConditionFilters getConfiguration() {
        return bootstrap.getConfiguration();
    }

    public List getUsers() {
        return users;
    }

    public SplashMessage getSplashMessage() {
        return splashMessage;
    }

    public IdentifyResponse(IdentifyResult result, Bootstrap bootstrap, List users, SplashMessage splashMessage, Endpoints endpoints) {
        this.result = result;
        this.bootstrap = bootstrap;
        this.users = users;
        this.splashMessage = splashMessage;
        this.endpoints = endpoints;
    }

    /**
     * A missing "status" gives an empty string to IdentifyResult.fromString, and a missing
     * "bootstrap", "users", "message" or "endpoints" gives null to that part's factory. The
     * "message" key supplies the splash message.
     */
    public static IdentifyResponse fromJson(JSONObject object) {
        String statusString = object.optString("status");
        JSONObject bootstrapObject = object.optJSONObject("bootstrap");
        JSONArray usersArray = object.optJSONArray("users");
        JSONObject pushMessage = object.optJSONObject("message");
        JSONObject endpointsObject = object.optJSONObject("endpoints");
        IdentifyResult result = IdentifyResult.fromString(statusString);
        Bootstrap bootstrap = Bootstrap.fromJSONObject(bootstrapObject);
        List users = User.fromJsonArray(usersArray);
        SplashMessage splashMessage = SplashMessage.fromJson(pushMessage);
        Endpoints endpoints = Endpoints.fromJson(endpointsObject);
        return new IdentifyResponse(result, bootstrap, users, splashMessage, endpoints);
    }

    /**
     * Uses the same five keys fromJson reads, with the status written as result.toString().
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "status", result.toString());
        JsonUtils.safePut(json, "bootstrap", bootstrap.toJson());
        JsonUtils.safePut(json, "users", User.toJson(users));
        JsonUtils.safePut(json, "message", splashMessage.toJson());
        JsonUtils.safePut(json, "endpoints", endpoints.toJson());
        return json.toString();
    }

}
