/*
 * Builds the body of the identify call as a JSON string. It holds the application key, library and
 * application versions, QA or market mode, and the current full condition from ConditionWatcher.
 * Every value is read from MyApplication's static configuration and app info and from
 * SdkProperties when toJson is called, so these must be set up first.
 */
package com.quatadex.android.protocol.identify;

import android.content.Context;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.common.SdkProperties;
import com.quatadex.android.logic.ConditionWatcher;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.Request;
import com.quatadex.android.protocol.model.Version;

import org.json.JSONObject;

/**
 * Identification request that serves as lightweight authentication and fast
 * way to check if there are new changes in global library settings.
 */

public class IdentifyRequest implements Request {

    @Override
    public String toJson(final Context context) {
        Version library = new Version(
                SdkProperties.getVersionNumber(context),
                SdkProperties.getVersionName(context));
        JSONObject object = new JSONObject();
        // The key here comes from the configuration, while LoginRequest reads it from
        // appInfo.getApiKey().
        JsonUtils.safePut(object, "application_key", MyApplication.mConfiguration.apiKey);
        JsonUtils.safePut(object, "library_version", library.toJson());
        JsonUtils.safePut(object, "application_version", MyApplication.appInfo.getVersion().toJson());
        // Only the QA mode gives "QA_MODE"; every other mode is sent as "MARKET_MODE".
        JsonUtils.safePut(object, "mode", MyApplication.mConfiguration.mode == QuataDex.Mode.QA ? "QA_MODE" : "MARKET_MODE");
        JsonUtils.safePut(object, "initial_condition", ConditionWatcher.getFullCondition(context));
        return object.toString();
    }
}
