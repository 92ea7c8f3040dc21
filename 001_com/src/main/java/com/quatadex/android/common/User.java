/*
 * Carries a tester's email, name and avatar between JSON and Java. fromJSONObject reads one
 * object, fromString and fromJsonArray wrap it for text and arrays, and toJSONObject with toJson
 * write the other way. Missing fields read as empty text, and an empty avatar becomes null, so an
 * absent avatar always surfaces as null.
 */
package com.quatadex.android.common;

import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tester account offered by the identify response for quick login.
 */
public class User {
    private final String email;
    private final String name;
    private final String avatarUrl;

    public User(String email, String name, String avatarUrl) {
        this.email = email;
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the user has no avatar.
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, Protocol.IC.EMAIL, email);
        JsonUtils.safePut(json, Protocol.IC.NAME, name);
        JsonUtils.safePut(json, Protocol.IC.AVATAR, avatarUrl);
        return json;
    }

    /**
     * Example: an object holding only an email gives that email, an empty name and a null avatar.
     */
    static User fromJSONObject(JSONObject json) {
        String avatar = json.optString(Protocol.IC.AVATAR, "");
        return new User(json.optString(Protocol.IC.EMAIL, ""), json.optString(Protocol.IC.NAME, ""),
                avatar.length() == 0 ? null : avatar);
    }

    /**
     * Null for text that is not a JSON object.
     */
    public static User fromString(String json) {
        try {
            return fromJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List fromJsonArray(JSONArray array) {
        List users = new ArrayList();
        if (array == null) {
            return users;
        }
        // The kept entries keep the array's order, so [object, 5, object] gives a list of two
        // users.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                users.add(fromJSONObject(json));
            }
        }
        return users;
    }

    public static JSONArray toJson(List users) {
        JSONArray array = new JSONArray();
        if (users != null) {
            // Each element is cast to User, so a list holding anything else throws
            // ClassCastException; a null list gives [].
            for (Object user : users) {
                array.put(((User) user).toJSONObject());
            }
        }
        return array;
    }
}
