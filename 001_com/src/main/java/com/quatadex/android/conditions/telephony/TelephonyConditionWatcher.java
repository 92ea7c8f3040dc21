/*
 * Listens for live telephony changes and pushes each one to the client as a condition under the
 * "telephony" key with the TELEPHONY filter. hook registers the single phoneStateListener for
 * service-state, signal-strength and cell-location events as far as permissions allow, and unhook
 * removes all of them. Service-state changes are sent every time. Signal-strength reports are
 * throttled through lastReportTime to at most one per SIGNAL_LEVEL_REPORT_INTERVAL.
 */
package com.quatadex.android.conditions.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;

import org.json.JSONObject;

public class TelephonyConditionWatcher {

    private static final String TAG = TelephonyConditionWatcher.class.getSimpleName();
    private static final long SIGNAL_LEVEL_REPORT_INTERVAL = 30 * 1000; // 30 seconds
    /**
     * Set in the constructor, so the first signal report is held back until 30 seconds after
     * construction; after that, only a sent report moves it.
     */
    private long lastReportTime;

    TelephonyManager telephonyManager;

    public TelephonyConditionWatcher(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        lastReportTime = System.currentTimeMillis();
    }

    /**
     * A single listener instance is kept so that unhook passes the same object that hook
     * registered.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            JSONObject eventData = new JSONObject();
            JsonUtils.safePut(eventData, "carrier", serviceState.getOperatorAlphaLong());
            JsonUtils.safePut(eventData, "roaming", serviceState.getRoaming());

            JSONObject maskedEventData = new JSONObject();
            JsonUtils.safePut(maskedEventData, "telephony", eventData);
            MyApplication.mClient.putCondition(maskedEventData, ConditionFilters.Filter.TELEPHONY);
        }

        @Override
        public void onSignalStrengthChanged(final int asu) {
            long currentTimestamp = System.currentTimeMillis();
            // Example: with construction at t=0, updates at 10 s and 25 s are dropped, one at 31 s
            // is sent and resets the clock, and the next can go out at 61 s.
            long elapsedTime = currentTimestamp - lastReportTime;
            // If it's not time to report, then do nothing.
            if (elapsedTime < SIGNAL_LEVEL_REPORT_INTERVAL) {
                return;
            }
            // Updated only when a report is sent, so dropped updates do not push the next report
            // further out.
            lastReportTime = currentTimestamp;
            JSONObject eventData = new JSONObject();
            JsonUtils.safePut(eventData, "signal-level", asu);

            JSONObject maskedEventData = new JSONObject();
            JsonUtils.safePut(maskedEventData, "telephony", eventData);
            MyApplication.mClient.putCondition(maskedEventData, ConditionFilters.Filter.TELEPHONY);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Sends the GSM strength through the same throttled path, so both callbacks share one
            // 30-second window.
            onSignalStrengthChanged(signalStrength.getGsmSignalStrength());
        }
    };

    /**
     * Each listen call replaces the events of the listener, so every call repeats the earlier ones;
     * one refused for a permission leaves those of the call before it.
     */
    public void hook() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        } catch (SecurityException ignored) {
            LibLog.w(TAG, "Permission denied for requesting singnal strength updates (READ_PHONE_STATE)");
        }

        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION);
        } catch (SecurityException ignored) {
            LibLog.w(TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
        }
    }

    public void unhook() {
        // LISTEN_NONE clears every event for this listener, including those added by the later
        // listen calls in hook.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}
