/*
 * Receives battery broadcasts and forwards each change as a "power" condition. One PowerCondition
 * lives as long as the watcher, so its last-seen values persist across broadcasts and each acquire
 * yields only the fields that changed. hook registers the receiver for three actions, and unhook
 * removes it.
 */
package com.quatadex.android.conditions.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatadex.android.MyApplication;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.util.SystemMy;

import org.json.JSONObject;

public class PowerConditionWatcher extends BroadcastReceiver {
    private Context mContext;
    private PowerCondition powerCondition;

    public PowerConditionWatcher(Context pContext) {
        mContext = pContext;
        powerCondition = new PowerCondition(pContext);
    }

    public void onReceive(Context context, Intent intent) {
        // Only ACTION_BATTERY_CHANGED is processed; the connect and disconnect broadcasts
        // registered in hook do not pass this check.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            JSONObject powerCondition = new JSONObject();
            this.powerCondition.setBatteryIntent(intent);
            this.powerCondition.acquire(context);
            JSONObject json = this.powerCondition.toJson();
            // An empty result means nothing changed, so no condition is passed to putCondition.
            if (json.length() > 0) {
                JsonUtils.safePut(powerCondition, "power", json);
                MyApplication.mClient.putCondition(powerCondition, ConditionFilters.Filter.POWER);
            }
        }
    }

    public void hook() {
        mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
    }

    public void unhook() {
        SystemMy.unregisterReceiverSafely(mContext, this);
    }
}
