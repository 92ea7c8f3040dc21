package com.quatadex.android.conditions.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.device.BluetoothDeviceClassMapper;
import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of the local adapter. mac and state sit at the top level, and name, availability and
 * paired devices sit under medium.
 */
public class BluetoothNetworkingCondition implements ConditionModel {
	JSONObject jsonObject = new JSONObject();
	JSONObject mediumJson = new JSONObject();

	private BluetoothAdapter bluetoothAdapter;

	public BluetoothNetworkingCondition(BluetoothAdapter bluetoothAdapter) {
		this.bluetoothAdapter = bluetoothAdapter;
		// Looper.prepare throws when the thread already has a Looper, hence the check.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		// medium is nested before it is filled; the fetch methods write into mediumJson
		// afterwards.
		JsonUtils.safePut(jsonObject, "medium", mediumJson);
	}

	public static JSONObject describeBluetoothDeviceJson(BluetoothDevice device) {
		// Devices without a class return the NULL constant instead of a partial description.
		if (device == null || device.getBluetoothClass() == null) {
			return NULL;
		}

		BluetoothClass bluetoothClass = device.getBluetoothClass();

		final JSONObject deviceJson = new JSONObject();
		JsonUtils.safePut(deviceJson, "state", BluetoothConditionWatcher.bondStateToString(device.getBondState()));
		JsonUtils.safePut(deviceJson, "name", device.getName());
		JsonUtils.safePut(deviceJson, "mac", device.getAddress());

		BluetoothDeviceClassMapper classMapper = new BluetoothDeviceClassMapper(bluetoothClass);

		JSONObject deviceClassJSON = new JSONObject();
		// class is nested before major and minor are put into it.
		JsonUtils.safePut(deviceJson, "class", deviceClassJSON);
		JsonUtils.safePut(deviceClassJSON, "major", classMapper.getMajorClass());
		JsonUtils.safePut(deviceClassJSON, "minor", classMapper.getMinorClass());

		return deviceJson;
	}

	void fetchDeviceName() {
		try {
			// A NullPointerException here leaves device-name out and lets the other fetches run.
			JsonUtils.safePut(mediumJson, "device-name", bluetoothAdapter.getName());
		} catch (NullPointerException ex) {
		}
	}

	void fetchMacAddress() {
		JsonUtils.safePut(jsonObject, "mac", bluetoothAdapter.getAddress());
	}

	void fetchAdapterState() {
		final String state;
		switch (bluetoothAdapter.getState()) {
		case BluetoothAdapter.STATE_OFF:
			state = "off";
			break;
		case BluetoothAdapter.STATE_ON:
			state = "on";
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			state = "turning off";
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			state = "turning on";
			break;
		// Any value outside the four adapter states is reported as "unknown".
		default:
			state = "unknown";
			break;
		}
		JsonUtils.safePut(jsonObject, "state", state);
	}

	void fetchAvailability() {
		final String availability;
		switch (bluetoothAdapter.getScanMode()) {
		case BluetoothAdapter.SCAN_MODE_NONE:
			availability = "none";
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			availability = "connectable";
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			availability = "discoverable";
			break;
		default:
			availability = "unknown";
			break;
		}
		JsonUtils.safePut(mediumJson, "availability", availability);
	}

	void fetchPairedDevices() {
		JSONArray pairedDevices = new JSONArray();

		for (BluetoothDevice bondedDevice : bluetoothAdapter.getBondedDevices()) {
			JSONObject deviceJson = describeBluetoothDeviceJson(bondedDevice);
			pairedDevices.put(deviceJson);
		}

		JsonUtils.safePut(mediumJson, "paired-devices", pairedDevices);
	}

	@Override
	public void acquire(Context context) {
		// Without an adapter the result holds only the empty medium object.
		if (bluetoothAdapter == null) {
			return;
		}

		fetchDeviceName();
		fetchMacAddress();
		fetchAdapterState();
		fetchAvailability();
		fetchPairedDevices();
	}

	@Override
	public JSONObject toJson() {
		return jsonObject;
	}

}
