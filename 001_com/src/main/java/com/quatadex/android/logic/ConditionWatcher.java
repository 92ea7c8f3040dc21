/*
 * Turns individual kinds of device condition monitoring on and off and builds one-off snapshots of
 * all conditions. Each filter value maps to a dedicated sub-watcher, with NETWORK covering both
 * the network and bluetooth watchers; the hooks set records which filters are active so hook and
 * unhook reach a sub-watcher only on a real state change. getFullCondition is static and ignores
 * the hooks, creating fresh condition objects and collecting their JSON under fixed keys.
 */
package com.quatadex.android.logic;

import android.content.Context;

import com.quatadex.android.conditions.BuildCondition;
import com.quatadex.android.conditions.bluetooth.BluetoothConditionWatcher;
import com.quatadex.android.conditions.location.LocationCondition;
import com.quatadex.android.conditions.location.LocationConditionWatcher;
import com.quatadex.android.conditions.network.NetworkConditionWatcher;
import com.quatadex.android.conditions.network.NetworkingCondition;
import com.quatadex.android.conditions.power.PowerCondition;
import com.quatadex.android.conditions.power.PowerConditionWatcher;
import com.quatadex.android.conditions.screen.ScreenCondition;
import com.quatadex.android.conditions.screen.ScreenConditionWatcher;
import com.quatadex.android.conditions.system.SystemCondition;
import com.quatadex.android.conditions.system.SystemConditionWatcher;
import com.quatadex.android.conditions.telephony.TelephonyCondition;
import com.quatadex.android.conditions.telephony.TelephonyConditionWatcher;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;

import java.util.EnumSet;

import org.json.JSONObject;

public class ConditionWatcher {

    public static final String TAG = ConditionWatcher.class.getSimpleName();

    ScreenConditionWatcher screenConditionWatcher;
    PowerConditionWatcher powerConditionWatcher;
    TelephonyConditionWatcher telephonyConditionWatcher;
    SystemConditionWatcher systemConditionWatcher;
    LocationConditionWatcher locationConditionWatcher;
    NetworkConditionWatcher networkConditionWatcher;
    BluetoothConditionWatcher bluetoothConditionWatcher;
    /**
     * Holds the currently hooked filters; it starts empty, so nothing is monitored until hook is
     * called.
     */
    private EnumSet hooks;

    public boolean isHooked(ConditionFilters.Filter filter){
        return hooks.contains(filter);
    }

    /**
     * Only creates the sub-watchers; none of them is hooked yet.
     */
    public ConditionWatcher(Context context){
        if (context == null){
            throw new IllegalArgumentException("Context must not be null");
        }

        hooks = EnumSet.noneOf(ConditionFilters.Filter.class);

        screenConditionWatcher      = new ScreenConditionWatcher(context);
        powerConditionWatcher       = new PowerConditionWatcher(context);
        telephonyConditionWatcher   = new TelephonyConditionWatcher(context);
        systemConditionWatcher      = new SystemConditionWatcher(context);
        locationConditionWatcher    = new LocationConditionWatcher(context);
        networkConditionWatcher     = new NetworkConditionWatcher(context);
        bluetoothConditionWatcher   = new BluetoothConditionWatcher(context);
    }

    public void hook(ConditionFilters.Filter filter) {
        if (filter == null){
            throw new IllegalArgumentException("Filter cannot be null");
        }
        // add returns false for a filter already present, so hooking twice does not hook its
        // sub-watcher again. A filter value without a case below is still recorded but starts no
        // watcher.
        if (hooks.add(filter)) {
            switch (filter) {
                case SCREEN: screenConditionWatcher.hook(); break;
                case POWER: powerConditionWatcher.hook(); break;
                case TELEPHONY: telephonyConditionWatcher.hook(); break;
                case SYSTEM: systemConditionWatcher.hook(); break;
                case LOCATION: locationConditionWatcher.hook(); break;
                // NETWORK hooks two sub-watchers, and unhook releases both together.
                case NETWORK: networkConditionWatcher.hook(); bluetoothConditionWatcher.hook(); break;
            }
        }
    }

    public void unhook(ConditionFilters.Filter filter) {
        // Unhooking a filter that is not active only logs a warning, so a repeated call changes
        // nothing.
        if (!isHooked(filter)) {
            LibLog.w(TAG, "Attempted to unhook condition filter " + filter.toString() + " when it wasn't hooked");
            return;
        }
        // Removed from the set before the sub-watcher is released, so isHooked reports false from
        // here on.
        hooks.remove(filter);
        switch (filter) {
            case SCREEN: screenConditionWatcher.unhook(); break;
            case POWER: powerConditionWatcher.unhook(); break;
            case TELEPHONY: telephonyConditionWatcher.unhook(); break;
            case SYSTEM: systemConditionWatcher.unhook(); break;
            case LOCATION: locationConditionWatcher.unhook(); break;
            case NETWORK: networkConditionWatcher.unhook(); bluetoothConditionWatcher.unhook(); break;
        }
    }

    public void unhookAll() {
        LibLog.v(TAG, "Unhooking all condition watcher subsystems");
        // Walks every filter value rather than the set itself, so the set is not modified while
        // being iterated.
        for (ConditionFilters.Filter eachFilter : ConditionFilters.Filter.values()) {
            if (isHooked(eachFilter)) {
                unhook(eachFilter);
            }
        }
        LibLog.d(TAG, "Unhooked all condition watcher subsystems");
    }

    public static JSONObject getFullCondition(Context context) {
        // A null context yields an empty object instead of an exception.
        if (context == null) {
            LibLog.e(TAG, "Context must not be null.");
            return new JSONObject();
        }

        JSONObject object = new JSONObject();


        // Each section is built the same way: construct, acquire from the context, then store its
        // JSON; the resulting keys are location, networking, telephony, system, build, screen and
        // power.
        LocationCondition locationCondition = new LocationCondition();
        locationCondition.acquire(context);
        JsonUtils.safePut(object, "location", locationCondition.toJson());

        NetworkingCondition networkingCondition = new NetworkingCondition(context);
        networkingCondition.acquire(context);
        JsonUtils.safePut(object, "networking", networkingCondition.toJson());

        TelephonyCondition telephonyCondition = new TelephonyCondition(context);
        telephonyCondition.acquire(context);
        JsonUtils.safePut(object, "telephony", telephonyCondition.toJson());

        SystemCondition systemCondition = new SystemCondition(context);
        systemCondition.acquire(context);
        JsonUtils.safePut(object, "system", systemCondition.toJson());

        BuildCondition buildCondition = new BuildCondition(context);
        buildCondition.acquire(context);
        JsonUtils.safePut(object, "build", buildCondition.toJson());

        ScreenCondition screenCondition = new ScreenCondition(context);
        screenCondition.acquire(context);
        JsonUtils.safePut(object, "screen", screenCondition.toJson());

        PowerCondition powerCondition = new PowerCondition(context);
        powerCondition.acquire(context);
        JsonUtils.safePut(object, "power", powerCondition.toJson());

        return object;
    }

}
