/*
 * Wraps the org.json put calls so callers never need to handle JSONException. Each JSONObject
 * overload puts one key and returns the same root, so calls can be chained. If put fails, the root
 * comes back without that key and no error is raised. safeRemove builds a new array instead of
 * changing the one it is given.
 */
package com.quatadex.android.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json utility methods that handles some exceptions.
 */
public class JsonUtils {

    public static JSONObject safePut(JSONObject root, String key, String value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    public static JSONObject safePut(JSONObject root, String key, int value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    public static JSONObject safePut(JSONObject root, String key, long value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    public static JSONObject safePut(JSONObject root, String key, boolean value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, so such a value is dropped
     * here and the key is left out.
     */
    public static JSONObject safePut(JSONObject root, String key, double value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    public static JSONObject safePut(JSONObject root, String key, JSONObject value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    public static JSONObject safePut(JSONObject root, String key, JSONArray value) {
        try {
            return root.put(key, value);
        } catch (JSONException e) {
            return root;
        }
    }

    /**
     * JSONArray.put(Object) declares no JSONException, so this overload needs no catch.
     */
    public static JSONArray safePut(JSONArray root, Object value) {
        return root.put(value);
    }

    /**
     * Copies every element except the one at position into a new array, leaving source unchanged.
     * For example, [a, b, c] with position 1 gives [a, c], and a position outside 0 to length-1,
     * such as -1, gives a full copy. If get throws partway through, the elements copied so far are
     * returned.
     */
    public static JSONArray safeRemove(JSONArray source, int position) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < source.length(); i++) {
                if (i == position) {
                    continue;
                }
                safePut(array, source.get(i));
            }
        } catch (JSONException e) {
        }
        return array;
    }
}
