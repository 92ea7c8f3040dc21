/*
 * Holds the SDK's settings, plus two buffers of runtime data that other code drains. Settings are
 * public fields with defaults. They are set through a constructor or through Builder, whose build
 * creates and applies an ApplicationKey, and isValid defers to that key. The user-data map and the
 * step trace are guarded by the instance lock. setUserData and the trace methods fill them, while
 * getUserData and getStepTrace hand over the current contents and reset them, so each item is
 * returned once. The step trace records activity starts and finishes and touched views as
 * timestamped lines, keeping only the newest 100.
 */
package com.quatadex.android.config;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.quatadex.android.QuataDex;
import com.quatadex.android.config.key.ApplicationKey;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.monitor.ActivityTouchEventMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Configuration {

    private static final String TAG = Configuration.class.getSimpleName();
    public boolean withUTest = true;
    /**
     * Holds API_KEY_PLACEHOLDER until a constructor or withAPIKey replaces it.
     */
    public String apiKey = API_KEY_PLACEHOLDER;
    public String deviceID = "";

    public QuataDex.Mode mode = QuataDex.Mode.QA;

    public boolean reportOnShakeEnabled = true;

    public String defaultUser = null;

    public String serverURL = QuataDexConfig.SDK_URL;

    public boolean betaEnabled = false;
    public ApplicationKey applicationKey;
    public JSONObject userData = null;
    public JSONArray stepTrace = null;
    public boolean closeOption = false;

    static private final String API_KEY_PLACEHOLDER = "BAD_API_KEY";

    /**
     * This constructor and the apiKey-only one create the ApplicationKey without calling apply;
     * the full constructor and Builder.build do call it.
     */
    public Configuration() {
        applicationKey = ApplicationKey.newInstance(this);
    }

    public Configuration(boolean withUTest, String apiKey, QuataDex.Mode mode,
                         boolean reportOnShakeEnabled, String defaultUser, String serverURL,
                         String deviceID) {
        this.withUTest = withUTest;
        this.apiKey = apiKey;
        this.deviceID = deviceID;
        this.mode = mode;
        this.reportOnShakeEnabled = reportOnShakeEnabled;
        this.defaultUser = defaultUser;
        this.serverURL = serverURL;
        applicationKey = ApplicationKey.newInstance(this);
        applicationKey.apply();
    }

    public Configuration(String apiKey) {
        this.apiKey = apiKey;
        applicationKey = ApplicationKey.newInstance(this);
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public boolean isValid() {
        return applicationKey.isValid();
    }

    /**
     * Returns "" while no data was ever set. After a drain userData is an empty object, so the
     * next call returns "{}" until more keys are set.
     */
    public synchronized String getUserData() {
        String data = "";
        if (userData != null) {
            data = userData.toString();
            userData = new JSONObject();
        }

        return data;
    }

    public synchronized void setUserData(String key, String value) {
        if (userData == null) {
            userData = new JSONObject();
        }

        JsonUtils.safePut(userData, key, value);
    }

    /**
     * Hands over the current array and starts an empty one, so each step is returned once; before
     * any step has been added this returns null.
     */
    public synchronized JSONArray getStepTrace() {
        JSONArray trace = stepTrace;
        stepTrace = new JSONArray();
        return trace;
    }

    private synchronized void addStepTrace(String item) {
        if (TextUtils.isEmpty(item)) {
            return;
        }
        if (stepTrace == null) {
            stepTrace = new JSONArray();
        }
        // Keeps the trace at 100 entries: once it holds 100, the oldest entry is dropped before
        // the new one goes in.
        if (stepTrace.length() >= 100) {
            // JSONArray.remove exists only from API 19 (KITKAT); on older versions safeRemove
            // returns a new array, which replaces the field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                stepTrace.remove(0);
            } else {
                stepTrace = JsonUtils.safeRemove(stepTrace, 0);
            }
        }
        // Each entry is a local-time stamp, a tab, then the message.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss.SSS", Locale.getDefault());
        String curDate = dateFormat.format(new Date());
        JsonUtils.safePut(stepTrace, curDate+"\t"+item);
    }

    public void addActivityTrace(Activity a, boolean start) {
        if (a == null) {
            return;
        }

        String msg = ((start == true) ? " was started" : " was finished");
        addStepTrace(a.getClass().getName()+msg);
    }

    public void addEventTrace(Activity a, MotionEvent event) {
        if (a == null) {
            return;
        }

        // Nothing is recorded when no view is found for the event.
        View v = ActivityTouchEventMonitor.getInstance().getTouchView(a, event);
        if (v != null) {
            String resName = "";
            try {
                // Views without an id have View.NO_ID (-1), so they skip the resource lookup and
                // get "resourceID=-1".
                if (v.getId() > 0) {
                    resName = a.getResources().getResourceEntryName(v.getId());
                } else {
                    resName = String.format("resourceID=%d", v.getId());
                }
            } catch (Exception e) {
                try {
                    resName = String.format("resourceID=%d", v.getId());
                } catch (Exception e1) {
                    LibLog.d(TAG, "get view resource failed: " + e.toString());
                }
            }
            String msg = "In activity "+ a.getClass().getName() + " View(" + resName + ") of type " + v.getClass().getName() + " received a click event";
            addStepTrace(msg);
        }
    }

    public static class Builder implements IBuilder {
        Context context;
        Configuration conf;

        public Builder(Context ctx) {
            this.context = ctx;
            this.conf = new Configuration();
        }

        @Override
        public Configuration build() {
            // Replaces the key made in the no-arg constructor with one created after all with*
            // calls, then applies it.
            conf.applicationKey = ApplicationKey.newInstance(conf);
            conf.applicationKey.apply();
            return conf;
        }

        @Override
        public IBuilder withUTestEnabled(boolean enabled) {
            conf.withUTest = enabled;
            return this;
        }

        @Override
        public IBuilder withAPIKey(String key) {
            conf.apiKey = key;
            return this;
        }

        @Override
        public IBuilder withAPIKey(int id) {
            // The string resource is read at call time through the builder's context.
            conf.apiKey = context.getString(id);
            return this;
        }

        @Override
        public IBuilder withMode(QuataDex.Mode mode) {
            conf.mode = mode;
            return this;
        }

        @Override
        public IBuilder withReportOnShakeEnabled(boolean enabled) {
            conf.reportOnShakeEnabled = enabled;
            return this;
        }

        @Override
        public IBuilder withDefaultUser(String user) {
            conf.defaultUser = user;
            return this;
        }

        @Override
        public IBuilder withServerURL(String url) {
            conf.serverURL = url;
            return this;
        }

        @Override
        public IBuilder withDeviceID(String value) {
            conf.deviceID = value;
            return this;
        }

        @Override
        public IBuilder withCloseOption(boolean value) {
            conf.closeOption = value;
            return this;
        }
    }
}
