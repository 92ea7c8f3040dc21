/*
 * Reads the SDK's version, name and variant from string resources. getVersionNumber packs the
 * version string into an integer, so "1.2.3-SNAPSHOT" becomes 123. getVersionName fills the
 * library-name resource with the raw version string.
 */
package com.quatadex.android.common;

import android.content.Context;

import com.quatadex.android.R;

/**
 * 统一获取版本信息。
 */
public class SdkProperties {

    public static int getVersionNumber(Context context) {
        return parseVersion(context.getString(R.string.quatadex_library_version));
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, context.getString(R.string.quatadex_library_version));
    }

    public static String getVariant(Context context) {
        return context.getString(R.string.quatadex_default_variant);
    }

    private static int parseVersion(String rawVersion) {
        // drops the dots and the -SNAPSHOT / -RC suffixes before parsing
        return Integer.parseInt(rawVersion.replace(".", "").replace("-SNAPSHOT", "").replace("-RC", ""));
    }

    private static String getVersionName(
            Context context,
            String rawVersion) {
        return context.getString(R.string.quatadex_library_name, rawVersion);
    }
}
