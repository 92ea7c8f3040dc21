/*
 * Builds the reset request body, a JSON object whose only key is "email". The given Context is not
 * used.
 */
package com.quatadex.android.protocol.resetpasscode;

import android.content.Context;

import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.Request;

import org.json.JSONObject;

public class ResetPasscodeRequest implements Request {
    String email;

    public ResetPasscodeRequest(String email) {
        this.email = email;
    }

    @Override
    public String toJson(Context context) {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "email", email);
        return json.toString();
    }
}
