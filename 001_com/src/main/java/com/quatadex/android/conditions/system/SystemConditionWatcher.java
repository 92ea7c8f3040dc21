/*
 * Pushes system changes after start-up. A self-rescheduling runnable polls /proc/meminfo, and a
 * receiver reports locale changes. hook posts the first memory check after 1 second and registers
 * the locale receiver. Each check then reposts itself every 30 seconds until unhook removes the
 * pending checks and unregisters the receiver. Memory updates carry only the MemFree or MemTotal
 * values that differ from the previous snapshot, wrapped as {"system": {"memory": {...}}}. Locale
 * updates are sent on every broadcast.
 */
package com.quatadex.android.conditions.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.quatadex.android.MyApplication;
import com.quatadex.android.device.DeviceUtils;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.util.Files;
import com.quatadex.android.util.SystemMy;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SystemConditionWatcher {
    Context mContext;
    Handler handler;
    MemorySnapshot lastMemoryInfo;
    MemoryInfoProvider memoryInfoProvider;
    /**
     * lastMemoryInfo is replaced on every run, so each comparison is against the previous poll,
     * not the last values sent.
     */
    private Runnable memoryChecker = new Runnable() {
        @Override
        public void run() {
            MemorySnapshot currentMemoryInfo = memoryInfoProvider.readMemorySnapshot();
            JSONObject memoryObject = new JSONObject();
            if (!lastMemoryInfo.freeMemory.equals(currentMemoryInfo.freeMemory)) {
                JsonUtils.safePut(memoryObject, "free", currentMemoryInfo.freeMemory);
            }
            if (!lastMemoryInfo.totalMemory.equals(currentMemoryInfo.totalMemory)) {
                JsonUtils.safePut(memoryObject, "total", currentMemoryInfo.totalMemory);
            }
            lastMemoryInfo = currentMemoryInfo;
            // When neither value changed, nothing is sent, but the next poll is still scheduled.
            if (memoryObject.length() != 0) {
                JSONObject memoryWrapper = new JSONObject();
                JsonUtils.safePut(memoryWrapper, "memory", memoryObject);
                JSONObject memoryCondition = new JSONObject();
                JsonUtils.safePut(memoryCondition, "system", memoryWrapper);
                MyApplication.mClient.putCondition(memoryCondition, ConditionFilters.Filter.SYSTEM);
            }
            // Reposting keeps the poll going. Calling hook twice would start a second chain;
            // removeCallbacks in unhook clears every pending post of this runnable.
            handler.postDelayed(memoryChecker, 30000L);
        }
    };
    BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                JSONObject localeObject = new JSONObject();
                // The locale is read from Locale.getDefault() when the broadcast arrives, and it
                // is sent without comparison as {"system": {"locale": ...}}.
                JsonUtils.safePut(localeObject, "locale", Locale.getDefault().getDisplayName());
                JSONObject wrapper = new JSONObject();
                JsonUtils.safePut(wrapper, "system", localeObject);
                MyApplication.mClient.putCondition(wrapper, ConditionFilters.Filter.SYSTEM);
            }
        }
    };


    public SystemConditionWatcher(Context context) {
        this.mContext = context;
        // The no-argument Handler binds to the current thread's Looper, so the watcher must be
        // constructed on a thread that has one, and the checks run there.
        handler = new Handler();
        memoryInfoProvider = new MemoryInfoProvider();
        // Empty strings make the first poll differ from any non-empty reading, so both values are
        // sent the first time.
        lastMemoryInfo = new MemorySnapshot();
    }

    public void hook() {
        handler.postDelayed(memoryChecker, 1000);
        // The locale receiver is registered only when DeviceUtils.supportsApiVersion(ECLAIR_MR1)
        // holds; unhook calls SystemMy.unregisterReceiverSafely either way.
        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR_MR1))
            mContext.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public void unhook() {
        SystemMy.unregisterReceiverSafely(mContext, systemBroadcastReceiver);
        handler.removeCallbacks(memoryChecker);
    }

    static class MemoryInfoProvider {
        public MemorySnapshot readMemorySnapshot() {
            // Values are kept as the raw strings from /proc/meminfo, so the comparison is textual
            // and any change in the reported text triggers an update.
            Map<String, String> info = Files.readMap(new File("/proc/meminfo"));

            MemorySnapshot snapshot = new MemorySnapshot();

            snapshot.totalMemory = info.get("MemTotal");
            snapshot.freeMemory = info.get("MemFree");

            return snapshot;

        }
    }

    static class MemorySnapshot {
        public String totalMemory = "";
        public String freeMemory = "";
    }

}
