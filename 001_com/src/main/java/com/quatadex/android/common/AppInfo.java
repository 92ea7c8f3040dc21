/*
 * Holds the host app's name, version and API key, with no setters. getFullName adds the version
 * name after a space only when it is non-empty: "Shop" with version name "2.1" gives "Shop 2.1",
 * and with an empty name just "Shop".
 */
package com.quatadex.android.common;

import com.quatadex.android.protocol.model.Version;

public class AppInfo {

    private String name;
    private Version version;
    private String apiKey;

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getApiKey() {
        return apiKey;
    }

    public AppInfo(String name, Version version, String apiKey) {
        this.name = name;
        this.version = version;
        this.apiKey = apiKey;
    }

    public String getFullName() {
        String fullName = name;
        if (version.getName().length() > 0) {
            fullName = fullName + " " + version.getName();
        }
        return fullName;
    }
}
