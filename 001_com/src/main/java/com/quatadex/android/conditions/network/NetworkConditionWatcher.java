/*
 * Listens for connectivity and Bluetooth broadcasts and turns each handled one into a "networking"
 * JSON condition, which it pushes to the shared client under the NETWORK filter. hook registers
 * one receiver instance for seven actions against the stored context, and unhook removes that same
 * instance, so the two calls must be paired on this object. A connectivity change reports either
 * "active-interface": "none" or a full NetworkingCondition snapshot, and a connected network also
 * starts a thread that notifies the client. A Bluetooth adapter state change nests the adapter
 * snapshot under networking.interfaces.bluetooth.
 */
package com.quatadex.android.conditions.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.conditions.bluetooth.BluetoothNetworkingCondition;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.util.SystemMy;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConditionWatcher {

	static final String TAG = NetworkConditionWatcher.class.getSimpleName();

	/**
	 * Held so that hook and unhook register and unregister against the same context.
	 */
	private Context mContext;

	public NetworkConditionWatcher(Context context) {
		this.mContext = context;
	}

	/**
	 * Each action gets its own single-action filter, but all of them feed the one receiver below,
	 * which tells them apart by action string.
	 */
	public void hook() {

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		mContext.registerReceiver(networkBroadcastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	/**
	 * Only CONNECTIVITY_ACTION and ACTION_STATE_CHANGED have branches here; the RSSI, ACL and bond
	 * broadcasts match neither branch and post nothing.
	 */
	private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (action
					.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				JSONObject json = new JSONObject();

				// The extra defaults to false, so a broadcast that lacks it takes the full
				// snapshot path rather than the "none" path.
				final boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity) {
					LibLog.d(TAG, "Detected no connectivity.");

					JSONObject networking = new JSONObject();
					// With no network the payload is just
					// {"networking":{"active-interface":"none"}}, with no interfaces block.
					JsonUtils.safePut(networking, "active-interface", "none");
					JsonUtils.safePut(json, "networking", networking);
				} else {
					// acquire must run before toJson, because toJson returns the object that
					// acquire fills.
					NetworkingCondition networkingCondition = new NetworkingCondition(context);
					networkingCondition.acquire(context);
					JsonUtils.safePut(json, "networking", networkingCondition.toJson());

					// Notify the client off the main thread once a network is connected.
					final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// A network that is connecting or disconnecting still updates the condition
					// but does not notify the client; only a connected one starts the thread.
					if (networkInfo != null && networkInfo.isConnected()) {
						new NetworkConnectionThread(this).start();
					}

				}

				// Both connectivity branches post under the same NETWORK filter, so the client
				// receives either the "none" form or the full snapshot.
				MyApplication.mClient.putCondition(json, ConditionFilters.Filter.NETWORK);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				BluetoothNetworkingCondition bluetoothCondition = new BluetoothNetworkingCondition(BluetoothAdapter.getDefaultAdapter());
				bluetoothCondition.acquire(context);

				JSONObject json = new JSONObject();

				JSONObject interfaces = new JSONObject();
				JsonUtils.safePut(interfaces, "bluetooth", bluetoothCondition.toJson());

				try {
					JsonUtils.safePut(interfaces, "bluetooth", new JSONObject("bluetooth"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The resulting shape is {"networking":{"interfaces":{"bluetooth":{...}}}}, the
				// same interfaces key NetworkingCondition writes, but without an active-interface
				// entry.
				JSONObject networking = new JSONObject();
				JsonUtils.safePut(networking, "interfaces", interfaces);

				JsonUtils.safePut(json, "networking", networking);
				MyApplication.mClient.putCondition(json, ConditionFilters.Filter.NETWORK);
			}
		}
	};

	/**
	 * Removes the receiver registered by hook, covering every action it was registered for.
	 */
	public void unhook() {
		SystemMy.unregisterReceiverSafely(mContext, networkBroadcastReceiver);
	}
}
