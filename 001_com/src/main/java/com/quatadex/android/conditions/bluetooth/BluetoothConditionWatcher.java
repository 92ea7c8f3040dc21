package com.quatadex.android.conditions.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatadex.android.MyApplication;
import com.quatadex.android.protocol.JsonModel;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.util.SystemMy;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receiver that reports each bond-state change as a networking condition holding every paired
 * device.
 */
public class BluetoothConditionWatcher extends BroadcastReceiver {

	Context context;
	BluetoothAdapter bluetoothAdapter;

	public BluetoothConditionWatcher(Context context) {
		super();
		this.context = context;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	private Set getBondedDevices() {
		// With no adapter the loop below adds nothing, so only the changed device is reported.
		if (bluetoothAdapter == null) {
			return new HashSet();
		}
		return bluetoothAdapter.getBondedDevices();
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		final String action = intent.getAction();

		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// all other paired devices, the changed one is added below with its states
			JSONArray jAllDevices = new JSONArray();
			for (BluetoothDevice pairedDevice : (Set<BluetoothDevice>) getBondedDevices()) {
				// Skips the changed device so it appears once, with both its old and new states.
				if (!pairedDevice.equals(device)) {
					jAllDevices.put(BluetoothNetworkingCondition.describeBluetoothDeviceJson(pairedDevice));
				}
			}

			// -1 is outside the bond constants, so a missing extra is reported as "unknown".
			int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			// The NULL constant, when the device or its class is missing, is shared, so the state
			// keys then go on an object of their own.
			JSONObject jSingleDevice = BluetoothNetworkingCondition.describeBluetoothDeviceJson(device);
			if (jSingleDevice == JsonModel.NULL) jSingleDevice = new JSONObject();
			JsonUtils.safePut(jSingleDevice, "previous-state", bondStateToString(previousState));
			JsonUtils.safePut(jSingleDevice, "state", bondStateToString(newState));

			jAllDevices.put(jSingleDevice);

			// Produces networking.interfaces.bluetooth.medium.paired-devices, the same medium
			// shape BluetoothNetworkingCondition reports.
			JSONObject jPairedDevices = new JSONObject();
			JsonUtils.safePut(jPairedDevices, "paired-devices", jAllDevices);
			JSONObject jMedium = new JSONObject();
			JsonUtils.safePut(jMedium, "medium", jPairedDevices);
			JSONObject jBluetooth = new JSONObject();
			JsonUtils.safePut(jBluetooth, "bluetooth", jMedium);
			JSONObject jInterfaces = new JSONObject();
			JsonUtils.safePut(jInterfaces, "interfaces", jBluetooth);
			JSONObject jNetworking = new JSONObject();
			JsonUtils.safePut(jNetworking, "networking", jInterfaces);

			MyApplication.mClient.putCondition(jNetworking, ConditionFilters.Filter.NETWORK);
		}

	}

	public void hook() {
		context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	/**
	 * Pairs with hook and uses the same context the receiver was registered on.
	 */
	public void unhook() {
		SystemMy.unregisterReceiverSafely(context, this);
	}

	public static String bondStateToString(int bondState) {
		switch (bondState) {
		case BluetoothDevice.BOND_NONE:
			return "none";
		case BluetoothDevice.BOND_BONDING:
			return "bonding";
		case BluetoothDevice.BOND_BONDED:
			return "bonded";
		default:
			return "unknown";
		}
	}

}
