/*
 * Static helpers that read the app's label and version into an AppInfo, pick the first non-null
 * option, give the current time in seconds, and block until a latch opens.
 */
package com.quatadex.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.common.AppInfo;
import com.quatadex.android.protocol.model.Version;

import java.util.concurrent.CountDownLatch;

public final class Common {

    public static AppInfo getAppInfo(Context ctx) {
        String appName = "N/A";
        // These fallbacks are kept if the package lookup throws NameNotFoundException.
        Version appVersion = new Version(0, "N/A");

        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            appVersion = new Version(pi.versionCode, pi.versionName);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (final PackageManager.NameNotFoundException ignored) {}

        return new AppInfo(appName, appVersion, MyApplication.mConfiguration.apiKey);
    }
    
    public static Object pick(Object[] options) {
    	int n = options.length;
    	// Returns the first non-null entry in array order; an empty or all-null array gives null.
    	for (int i=0; i<n; i++) {
    		if (options[i] != null) {
    			return options[i];
    		}
    	}
    	return null;
    }
    
    public static double getCurrentTimestamp() {
    	// The long division happens before widening, so the result is whole seconds: 1234567 ms
    	// gives 1234.0.
    	return System.currentTimeMillis() / 1000;
    }
    
    public static void waitOnLatch(final CountDownLatch latch) {
        if (latch == null) {
            throw new IllegalArgumentException("Countdown latch must not be null");
        }
        boolean loopAgain = true;
        // Each interrupt is absorbed and await() is called again, so the method returns only once
        // the latch count reaches zero.
        while (loopAgain) {
            try {
                latch.await();
                loopAgain = false;
            } catch (final InterruptedException e) {
                // ignored - loopAgain will remain set to 'true'
            }
        }
    }
	
}
