/*
 * Holds the outcome of a reset request as a message and an error flag. It comes either from server
 * JSON through fromJson or from ResetPasscodeHandler when the call throws.
 */
package com.quatadex.android.protocol.resetpasscode;

import org.json.JSONObject;

/**
 * Response wrapper class
 */
public class ResetPasscodeResponse {
    public String message;
    public boolean error;

    public ResetPasscodeResponse(String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    /**
     * An "email" array marks an error and supplies its first element as the message. Otherwise
     * "detail" becomes a success message. For example, {"detail":"sent"} gives ("sent", false).
     * json must be non-null.
     */
    public static ResetPasscodeResponse fromJson(JSONObject json) {
        if (json.optJSONArray("email") == null) {
            return new ResetPasscodeResponse(json.optString("detail",""), false);
        }
        return new ResetPasscodeResponse(json.optJSONArray("email").optString(0, ""), true);
    }
}
