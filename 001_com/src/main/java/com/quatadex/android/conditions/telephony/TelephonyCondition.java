/*
 * Collects a one-time snapshot of the device's telephony state into a JSON object, which toJson
 * hands out. acquire runs the fetch steps in order, and each step writes its own keys into the
 * shared telephonyJson field: general info, the phone medium, the network type and a nested "sim"
 * object. The global mode in MyApplication decides what is gathered. Carrier, device-id, medium,
 * SIM state and the ready-SIM details are read only in QA mode, while roaming, network-type and
 * the SIM country are always written. Each switch turns a platform constant into a readable label
 * and falls back to "unidentified (n)" for values it does not list.
 */
package com.quatadex.android.conditions.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.device.DeviceUtils;
import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

public class TelephonyCondition implements ConditionModel {

    /**
     * Created once per instance and filled in place, so calling acquire again overwrites the same
     * keys instead of starting a fresh object; toJson returns this same field.
     */
    JSONObject telephonyJson = new JSONObject();
    TelephonyManager telephonyManager;
    Context mContext;

    public TelephonyCondition(Context context) {
        mContext = context;
        // Looked up once here; every fetch method reads from this manager.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Carrier and device-id are added only in QA mode; roaming is added in every mode.
     */
    protected void fetchGeneralInfo() {
        if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
            JsonUtils.safePut(telephonyJson, "carrier", telephonyManager.getNetworkOperatorName());
            JsonUtils.safePut(telephonyJson, "device-id", DeviceUtils.getDeviceId(mContext));
        }
        JsonUtils.safePut(telephonyJson, "roaming", telephonyManager.isNetworkRoaming());
    }

    private void fetchMedium() {
        String medium;
        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM: {
                medium = "GSM";
                break;
            }
            case TelephonyManager.PHONE_TYPE_CDMA: {
                medium = "CDMA";
                break;
            }
            default: {
                // PHONE_TYPE_NONE (0) and any type other than GSM and CDMA end here with the raw
                // number in the label, so 0 gives "unidentified (0)".
                medium = "unidentified (" + phoneType + ")";
            }
        }
        JsonUtils.safePut(telephonyJson, "medium", medium);
    }

    private void fetchNetworkType() {
        String networkType;
        int type = telephonyManager.getNetworkType();
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                networkType = "unknown";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_GPRS: {
                networkType = "GPRS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE: {
                networkType = "EDGE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS: {
                networkType = "UMTS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_CDMA: {
                networkType = "CDMA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                networkType = "EVDO_0";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                networkType = "EVDO_A";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                networkType = "1xRTT";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                networkType = "HSDPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                networkType = "HSUPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                networkType = "LTE";
                break;
            }
            default: {
                // Types that have no case here, such as NETWORK_TYPE_HSPA, are written with their
                // raw number instead of a name.
                networkType = "unidentified (" + type + ")";
            }
        }
        JsonUtils.safePut(telephonyJson, "network-type", networkType);
    }

    private void fetchSimCardInfo() {
        JSONObject simJson = new JSONObject();
        // The "sim" object is attached before it is filled, so the key is present even when only
        // the country ends up in it.
        JsonUtils.safePut(telephonyJson, "sim", simJson);

        // && short-circuits: outside QA mode fetchSimCardState is never called, so no "state" key
        // is written. In QA mode the state is always written, and the ready-SIM details are added
        // only when the state is SIM_STATE_READY.
        if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA &&
                fetchSimCardState(simJson) == TelephonyManager.SIM_STATE_READY) {
            fetchReadySimCardInfo(simJson);
        }

        // The country is written in every mode and for every SIM state.
        JsonUtils.safePut(simJson, "country", telephonyManager.getSimCountryIso());
    }

    private int fetchSimCardState(JSONObject simJson) {
        int simState = telephonyManager.getSimState();
        String name;

        switch (simState) {
            case TelephonyManager.SIM_STATE_UNKNOWN: {
                name = "unknown";
                break;
            }
            case TelephonyManager.SIM_STATE_ABSENT: {
                name = "absent";
                break;
            }
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: {
                name = "locked (PUK required)";
                break;
            }
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: {
                name = "locked (PIN required)";
                break;
            }
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: {
                name = "locked (network PIN required)";
                break;
            }
            case TelephonyManager.SIM_STATE_READY: {
                name = "ready";
                break;
            }
            default: {
                name = "unidentified (" + simState + ")";
            }
        }
        JsonUtils.safePut(simJson, "state", name);
        // Returns the raw state so the caller can compare it with SIM_STATE_READY without parsing
        // the label.
        return simState;
    }

    private void fetchReadySimCardInfo(JSONObject simJson) {
        PackageManager packageManager = mContext.getPackageManager();
        // READ_PHONE_STATE is checked before the serial-number getter is called; without the
        // grant, "id" and "provider" are left out of the sim object.
        if (packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE,
                mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            String id = telephonyManager.getSimSerialNumber();
            // Joins the operator name and numeric code, so a name N and code C give "N (C)".
            String provider = telephonyManager.getSimOperatorName() + " (" +
                    telephonyManager.getSimOperator() + ")";

            JsonUtils.safePut(simJson, "id", id);
            JsonUtils.safePut(simJson, "provider", provider);
        }
    }

    @Override
    public void acquire(Context context) {
        // Each step writes only its own keys into telephonyJson, so none depends on another having
        // run first.
        fetchGeneralInfo();

        if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
            fetchMedium();
        }

        fetchNetworkType();
        fetchSimCardInfo();
    }

    @Override
    public JSONObject toJson() {
        return this.telephonyJson;
    }
}
