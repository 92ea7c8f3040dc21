/*
 * Builds a JSON snapshot of which network interfaces the app may read and which interface is
 * currently active. acquire runs the three fetchers, which write into the shared fields
 * interfacesJson and jsonObject, and then attaches interfacesJson under "interfaces". toJson
 * returns jsonObject, so it stays empty until acquire runs. In QA mode each interface gets full
 * detail from its own condition class; in other modes it is just true. A missing permission leaves
 * that interface's key absent.
 */
package com.quatadex.android.conditions.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.conditions.ManifestProvider;
import com.quatadex.android.conditions.bluetooth.BluetoothNetworkingCondition;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;

import java.util.Locale;

import org.json.JSONObject;

public class NetworkingCondition implements ConditionModel {

    private static final String TAG = NetworkingCondition.class.getSimpleName();
    JSONObject jsonObject = new JSONObject();
    /**
     * Filled by the Wi-Fi and Bluetooth fetchers and attached to jsonObject only at the end of
     * acquire.
     */
    JSONObject interfacesJson = new JSONObject(); // wifi / bluetooth json

    ConnectivityManager connectivityManager;
    private Context mContext;

    public NetworkingCondition(Context context) {
        mContext = context;
    }

    @Override
    public JSONObject toJson() {
        return jsonObject;
    }

    void fetchWifiInterfaceInfo() {
        // Wi-Fi needs both permissions; if either is missing, "wifi" is left out and only a
        // warning is logged.
        if (ManifestProvider.hasPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) &&
                ManifestProvider
                        .hasPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
                // WifiNetworkingCondition collects its data in its constructor, so unlike the
                // Bluetooth branch no acquire call is needed before toJson.
                WifiNetworkingCondition wifiNetworkingCondition = new WifiNetworkingCondition(mContext);
                JsonUtils.safePut(interfacesJson, "wifi", wifiNetworkingCondition.toJson());
            } else {
                JsonUtils.safePut(interfacesJson, "wifi", true);
            }
        } else {
            LibLog.w(TAG, "Permission denied for reading network state (ACCESS_WIFI_STATE)");
        }
    }

    void fetchBluetoothInterfaceInfo() {
        // Without the BLUETOOTH permission the "bluetooth" key is omitted rather than set to
        // false.
        if (ManifestProvider.hasPermission(mContext, Manifest.permission.BLUETOOTH)) {
            if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
                BluetoothNetworkingCondition bluetoothCondition = new BluetoothNetworkingCondition(BluetoothAdapter.getDefaultAdapter());
                bluetoothCondition.acquire(mContext);
                JsonUtils.safePut(interfacesJson, "bluetooth", bluetoothCondition.toJson());
            } else {
                JsonUtils.safePut(interfacesJson, "bluetooth", true);
            }
        } else {
            LibLog.w(TAG, "Permission denied for reading Bluetooth (BLUETOOTH)");
        }
    }

    void fetchActiveInterface() {
        if (ManifestProvider.hasPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager conn = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {

                NetworkInfo activeNetwork = conn.getActiveNetworkInfo();

                if (activeNetwork != null) {
                    JsonUtils.safePut(jsonObject, "active-interface", activeNetwork.getTypeName().toLowerCase(Locale.ENGLISH));
                }
            }
        }
    }

    @Override
    public void acquire(Context context) {
        // The context argument is not used; the fetchers read the context given to the
        // constructor. Calling acquire again reuses the same JSON objects and overwrites their
        // keys.
        fetchWifiInterfaceInfo();
        fetchBluetoothInterfaceInfo();
        fetchActiveInterface();
        JsonUtils.safePut(jsonObject, "interfaces", interfacesJson);
    }
}
