/*
 * Carries a message text and a hash that are read from and written to JSON under "content" and
 * "hash". A null object or missing keys leave both empty.
 */
package com.quatadex.android.protocol.model;

import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

public class SplashMessage {
    public String message = "";
    public String hash = "";

    public static SplashMessage fromJson(JSONObject json) {
        SplashMessage splashMessage = new SplashMessage();
        if (json == null) {
            return splashMessage;
        }
        splashMessage.message = json.optString("content", "");
        splashMessage.hash = json.optString("hash", "");
        return splashMessage;
    }

    /**
     * Uses the same keys that fromJson reads, so fromJson(toJson()) restores both fields.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "content", message);
        JsonUtils.safePut(json, "hash", hash);
        return json;
    }
}
