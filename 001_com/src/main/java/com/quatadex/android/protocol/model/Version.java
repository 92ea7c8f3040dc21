/*
 * Holds a version number with its name and converts it to and from a JSON object keyed by
 * Protocol.CC.NUMBER and Protocol.CC.NAME. equals, hashCode and toString all work from these two
 * fields, so two versions read from the same JSON compare equal.
 */
package com.quatadex.android.protocol.model;

import com.quatadex.android.protocol.JsonModel;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Protocol;

import org.json.JSONObject;

/**
 * A version as a number and a readable name, e.g. 210 and "2.1.0".
 */
public class Version implements JsonModel {
    private final int number;
    private final String name;

    public Version(int number, String name) {
        this.number = number;
        // A null name is stored as "", so equals and hashCode never meet a null.
        this.name = name == null ? "" : name;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static Version getDefault() {
        return new Version(0, "");
    }

    /**
     * A null object gives the default version; missing keys give 0 and an empty name.
     */
    public static Version fromJSONObject(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        // optInt falls back to 0 for a missing or non-numeric value, and org.json coerces numeric
        // text, so "210" reads as 210.
        return new Version(json.optInt(Protocol.CC.NUMBER, 0), json.optString(Protocol.CC.NAME, ""));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, Protocol.CC.NUMBER, number);
        JsonUtils.safePut(json, Protocol.CC.NAME, name);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Version)) return false;
        Version version = (Version) o;
        return number == version.number && name.equals(version.name);
    }

    @Override
    public int hashCode() {
        return 31 * number + name.hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
