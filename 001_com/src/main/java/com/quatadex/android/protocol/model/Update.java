/*
 * Describes an available update: a Version, a download link and a changelog text. fromJson and
 * toJson share the key constants, so the two are symmetric. hasUpdate reports an update only when
 * the link is present.
 */
package com.quatadex.android.protocol.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    private static final String CHANGELOG_KEY = "changelog";
    private static final String LINK_KEY = "link";
    private static final String VERSION_KEY = "current_version";
    public String link;
    public String changelog;
    public Version version;

    public Update(Version version, String link, String changelog) {
        this.version = version;
        this.link = link;
        this.changelog = changelog;
    }

    /**
     * Depends only on the link. For example, an empty link gives false whatever the version or
     * changelog is.
     */
    public boolean hasUpdate() {
        return !TextUtils.isEmpty(link);
    }

    public static Update getDefault() {
        return new Update(Version.getDefault(), "", "");
    }

    /**
     * optString without a fallback returns an empty string for a missing key, so link and
     * changelog are never null on this path.
     */
    public static Update fromJson(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        final Version version = Version.fromJSONObject(json.optJSONObject(VERSION_KEY));
        final String link = json.optString(LINK_KEY);
        final String changelog = json.optString(CHANGELOG_KEY);
        return new Update(version, link, changelog);
    }

    /**
     * A JSONException is swallowed and the partial object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(LINK_KEY, link);
            json.put(CHANGELOG_KEY, changelog);
            json.put(VERSION_KEY, version.toJson());
        } catch (JSONException e) {

        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Update)) return false;

        Update update = (Update) o;

        // Strings are dereferenced directly. getDefault and fromJson always give non-null strings,
        // but the public constructor does not check its arguments.
        if (!changelog.equals(update.changelog)) return false;
        if (!link.equals(update.link)) return false;
        if (!version.equals(update.version)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = version.hashCode();
        result = 31 * result + link.hashCode();
        result = 31 * result + changelog.hashCode();
        return result;
    }
}
