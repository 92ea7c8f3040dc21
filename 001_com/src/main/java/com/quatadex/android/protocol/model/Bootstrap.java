/*
 * Holds the startup settings a client receives: a permission level, a ConditionFilters logging
 * configuration and Update information. fromJSONObject builds it from JSON, and each nested part
 * falls back to its own default when its object is missing. toJson writes the same three keys
 * back. equals and hashCode compare all three parts.
 */
package com.quatadex.android.protocol.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap {
    public Permission permission;
    private ConditionFilters configuration;
    private final Update update;

    public Update getUpdate() {
        return update;
    }

    /**
     * A null object gives getDefault with FULL permission. An object without "permissions" gives
     * optString an empty string, which Permission.fromString resolves to NONE.
     */
    public static Bootstrap fromJSONObject(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        Permission permission = Permission.fromString(json.optString("permissions"));
        ConditionFilters configuration = ConditionFilters.fromJSONObject(json.optJSONObject("configuration"));
        final Update update = Update.fromJson(json.optJSONObject("update"));
        return new Bootstrap(permission, configuration, update);
    }

    /**
     * Permission is written by its enum name, which fromString matches ignoring case, so the
     * output can be read back by fromJSONObject. A JSONException is swallowed and the partly
     * filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("permissions", permission.toString());
            json.put("configuration", configuration.toJson());
            json.put("update", update.toJson());
        } catch (JSONException e) {
            // ignore the error
        }
        return json;
    }

    public Bootstrap(Permission permission, ConditionFilters configuration, Update update) {
        this.permission = permission;
        this.configuration = configuration;
        this.update = update;
    }

    public ConditionFilters getConfiguration() {
        return configuration;
    }

    public static Bootstrap getDefault() {
        return new Bootstrap(Permission.FULL, ConditionFilters.getDefault(), Update.getDefault());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bootstrap)) return false;

        Bootstrap bootstrap = (Bootstrap) o;

        // Fields are dereferenced without null checks. fromJSONObject and getDefault always supply
        // non-null parts, because each nested factory shown returns an instance for null input.
        if (!configuration.equals(bootstrap.configuration)) return false;
        if (permission != bootstrap.permission) return false;
        if (!update.equals(bootstrap.update)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal instances hash alike.
        int result = update.hashCode();
        result = 31 * result + permission.hashCode();
        result = 31 * result + configuration.hashCode();
        return result;
    }
}
