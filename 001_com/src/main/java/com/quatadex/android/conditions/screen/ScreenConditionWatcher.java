/*
 * Reports orientation and rotation whenever the configuration changes. Each broadcast builds a new
 * ScreenCondition from the receiving context, so the display is read afresh. The watcher then runs
 * only fetchOrientation and sends {"screen": {orientation, rotation}} with the SCREEN filter.
 * Nothing is compared with earlier values, so every broadcast produces an update.
 */
package com.quatadex.android.conditions.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatadex.android.MyApplication;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.util.SystemMy;

import org.json.JSONObject;

public class ScreenConditionWatcher extends BroadcastReceiver {
    private Context mContext;


    public ScreenConditionWatcher(Context pContext) {
        mContext = pContext;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(
                Intent.ACTION_CONFIGURATION_CHANGED)) {
            ScreenCondition pScreenCondition = new ScreenCondition(context);
            // Only orientation and rotation are fetched, so width, height, density and colours are
            // left out of this update.
            pScreenCondition.fetchOrientation();
            JSONObject screenJson = new JSONObject();
            JsonUtils.safePut(screenJson, "screen",
                    pScreenCondition.toJson());
            MyApplication.mClient.putCondition(screenJson, ConditionFilters.Filter.SCREEN);

        }

    }

    public void hook() {
        mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    public void unhook() {
        SystemMy.unregisterReceiverSafely(mContext, this);
    }
}
