/*
 * Holds a test cycle's id and name and moves it between JSON and Java. fromJson reads one object,
 * fromJsonArray reads a list of them, and toJson writes the id under "id" and the name under
 * Protocol.CC.NAME. Cycles compare by both fields, and -1 with an empty name marks the default.
 */
package com.quatadex.android.session;

import com.quatadex.android.protocol.JsonModel;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A test cycle the session reports under. The default cycle (id -1) means none was chosen.
 */
public class TestCycle implements JsonModel {
    private static final String ID_KEY = "id";

    private final int id;
    private final String name;

    public TestCycle(int id, String name) {
        this.id = id;
        // Null names become "", so equals, hashCode and the list row never see null.
        this.name = name == null ? "" : name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static TestCycle getDefault() {
        return new TestCycle(-1, "");
    }

    /**
     * A null object gives the default cycle.
     */
    public static TestCycle fromJson(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        // A missing id falls back to -1. So {"id":7} gives cycle 7 with an empty name, and an
        // object with neither key equals getDefault().
        return new TestCycle(json.optInt(ID_KEY, -1), json.optString(Protocol.CC.NAME, ""));
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List fromJsonArray(JSONArray array) {
        List cycles = new ArrayList();
        if (array == null) {
            return cycles;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                cycles.add(fromJson(json));
            }
        }
        return cycles;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, ID_KEY, id);
        JsonUtils.safePut(json, Protocol.CC.NAME, name);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestCycle)) return false;
        TestCycle cycle = (TestCycle) o;
        return id == cycle.id && name.equals(cycle.name);
    }

    @Override
    public int hashCode() {
        // Both parts come from the fields equals compares, so equal cycles always get equal
        // hashes.
        return 31 * id + name.hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
