package com.quatadex.android;

import android.content.Context;

import com.quatadex.android.common.AppInfo;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.util.Common;

/**
 * Static state shared across the SDK. QuataDex.init assigns mConfiguration, then appInfo, then
 * mClient.
 */
public class MyApplication {

    public static AppInfo appInfo;
    public static AbstractClient mClient;
    public static Configuration mConfiguration;


    public static void init(Context context){
        appInfo = Common.getAppInfo(context);
    }
}
