/*
 * Wraps a single URL string that is read from and written to JSON under the key
 * "regenerate-passcode-url". A null JSON object or a missing key leaves the URL empty.
 */
package com.quatadex.android.protocol.model;

import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

public class Endpoints {
    public String regeneratePasscodeUrl = "";

    public Endpoints(String regeneratePasscodeUrl) {
        this.regeneratePasscodeUrl = regeneratePasscodeUrl;
    }

    /**
     * Starts from an empty URL, so the result is never null and its URL is an empty string when
     * absent.
     */
    public static Endpoints fromJson(JSONObject endpoints) {
        Endpoints qmEndpoints = new Endpoints("");
        if (endpoints == null) {
            return qmEndpoints;
        }
        qmEndpoints.regeneratePasscodeUrl = endpoints.optString("regenerate-passcode-url", "");
        return qmEndpoints;
    }

    public JSONObject toJson() {
        JSONObject endpointsJson = new JSONObject();
        JsonUtils.safePut(endpointsJson, "regenerate-passcode-url", regeneratePasscodeUrl);
        return endpointsJson;
    }
}
