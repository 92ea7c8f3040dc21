/*
 * Base for messages serialised as a JSON envelope of group, timestamp and data; subclasses supply
 * the group and the data, and requireSendNow defaults to false.
 */
package com.quatadex.android.messages;

import com.quatadex.android.protocol.JsonModel;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Common;
import com.quatadex.android.util.Protocol;

import org.json.JSONObject;

public abstract class BaseMessage implements JsonModel {
    /**
     * Set at construction, so it holds the creation time unless setTimestamp replaces it.
     */
    private double timestamp = Common.getCurrentTimestamp();

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double t) {
        this.timestamp = t;
    }

    public abstract Protocol.MC.MessageGroup getGroup();

    public abstract JSONObject toDataJson();

    public boolean requireSendNow() {
        return false;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        JsonUtils.safePut(result, "group", getGroup().group);
        JsonUtils.safePut(result, "timestamp", timestamp);
        // toDataJson runs on every call, so field changes appear in the next envelope.
        JsonUtils.safePut(result, "data", toDataJson());
        return result;
    }

}
