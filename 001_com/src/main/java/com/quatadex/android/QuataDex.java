/*
 * Public entry point of the SDK. startNewSession either builds a Configuration or takes one, and
 * runs init under the class lock. init checks the configuration and context, fills MyApplication's
 * shared state, picks a client from the mode and schedules login with the API key and app version.
 * The remaining methods pass activity, touch, user-data and shake calls on to that state only
 * after a successful start; before then they log a reminder and do nothing else.
 */
package com.quatadex.android;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.quatadex.android.config.Configuration;
import com.quatadex.android.logic.MarketClient;
import com.quatadex.android.logic.QaClient;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.util.ShakeDetector;
import com.quatadex.android.util.SystemMy;

public class QuataDex {

    /**
     * The convenience overloads build a Configuration with its Builder and delegate to the
     * synchronized overload, so the single-start rule applies to them too.
     */
    public static boolean startNewSession(Context context, String apiKey, String deviceId, boolean closeOption) {
        return startNewSession(context, new Configuration.Builder(context).withAPIKey(apiKey).withDeviceID(deviceId).withCloseOption(closeOption).build());
    }

    public static boolean startNewSession(Context context, String apiKey) {
        return startNewSession(context, new Configuration.Builder(context).withAPIKey(apiKey).build());
    }

    /**
     * Set only from init's result, so a failed start leaves it false and a later startNewSession
     * call can try again.
     */
    private static boolean started = false;

    public static synchronized boolean startNewSession(Context context, Configuration configuration) {
        // A second call after a successful start returns false and keeps the existing client and
        // configuration.
        if (started) {
            return false;
        }
        started = init(context, configuration);
        return started;
    }

    public static void onResume(Activity activity) {
        if (started) {
            MyApplication.mConfiguration.addActivityTrace(activity, true);
        } else {
            QuataDexLog.i("QuataDex", "Please init QuataDex first!!!");
        }
    }

    public static void onPause(Activity activity){
        if (started){
            MyApplication.mConfiguration.addActivityTrace(activity, false);
        } else {
            QuataDexLog.i("QuataDex", "Please init QuataDex first!!!");
        }
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        if (started){
            MyApplication.mConfiguration.addEventTrace(activity,event);
        } else {
            QuataDexLog.i("QuataDex", "Please init QuataDex first!!!");
        }
    }


    public static void addUserData(String key, String value){
        if (started) {
            MyApplication.mConfiguration.setUserData(key, value);
        } else {
            QuataDexLog.i("QuataDex", "Please init QuataDex first!!!");
        }
    }


    /**
     * Switches the live detector first and then persists the choice through saveShakeState. It
     * shares the class lock with startNewSession and getShakeStatus.
     */
    public static synchronized void setShakeStatus(Context context, boolean enable){
        if (started) {
            if (enable){
                ShakeDetector.getInstance(context).enable();
            } else {
                ShakeDetector.getInstance(context).disable();
            }
            ShakeDetector.getInstance(context).saveShakeState(context, enable);
        } else {
            QuataDexLog.i("QuataDex", "Please init QuataDex first!!!");
        }
    }


    public static synchronized boolean getShakeStatus(Context context){
        if (started) {
            return ShakeDetector.getInstance(context).getShakeState(context);
        } else {
            QuataDexLog.i("QuataDex", "Please init QuataDex first!!!");
            return false;
        }
    }


    /**
     * The client is assigned last. QuataDexLog only forwards to Logger once mClient is non-null,
     * so log calls made before that point reach logcat only.
     */
    private static boolean init(Context context, Configuration configuration) {
        // The configuration is validated before the context is checked, so a null configuration
        // throws here rather than returning false.
        if (!configuration.isValid()) {
            QuataDexLog.d("QuataDex", "SDK can't start. Configuration is not valid");
            return false;
        }

        if (context == null) {
            QuataDexLog.d("QuataDex", "SDK can't start. Configuration is null");
            return false;
        }

        MyApplication.mConfiguration = configuration;
        MyApplication.init(context);//应用初始化
        // MARKET mode creates a new MarketClient on each successful init. Every other mode, which
        // here is only QA, reuses the QaClient singleton.
        MyApplication.mClient = configuration.mode == Mode.MARKET ? new MarketClient(context)
                : QaClient.getInstance(context);

        //启动session
        Version version = SystemMy.getApplicationVersion(context);
        MyApplication.mClient.scheduleLogin(configuration.apiKey, version);

        return true;
    }
    /**
     * Read by init to choose which client backs the session.
     */
    public enum Mode {
        QA, MARKET
    }
}
