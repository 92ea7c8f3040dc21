package com.quatadex.android.conditions.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.device.DeviceUtils;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * Cell tower condition. Its JSON holds "cell" only in QA mode and stays empty otherwise.
 */
public class CellLocationCondition implements ConditionModel {
	private static final String TAG = CellLocationCondition.class.getSimpleName();

	private JSONObject jsonObject = new JSONObject();

	private CellLocation cellLocation;
	private TelephonyManager telephonyManager;

	/**
	 * With a non-null location, acquire formats it as is and does not query TelephonyManager.
	 */
	public CellLocationCondition(CellLocation l) {
		cellLocation = l;
	}

	public CellLocationCondition(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns null when the location permission is denied, so nothing is recorded.
	 */
	CellLocation fetchCellLocation() {
		try {
			return telephonyManager.getCellLocation();
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
			return null;
		}
	}

	/**
	 * getPsc exists only from Gingerbread on, so the lint warning is suppressed and the version
	 * check guards the call.
	 */
	@SuppressLint("NewApi")
	private void formatCellLocation(CellLocation l) {
		if (l == null) {
			return;
		}
		final JSONObject jsonCell = new JSONObject();

		if (l instanceof GsmCellLocation) {
			GsmCellLocation gsmCell = (GsmCellLocation) l;

			JsonUtils.safePut(jsonCell, "type", "gsm");
			JsonUtils.safePut(jsonCell, "cell-id", gsmCell.getCid());
			JsonUtils.safePut(jsonCell, "location-area-code", gsmCell.getLac());

			if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.GINGERBREAD))
				JsonUtils.safePut(jsonCell, "primary-scrambling-code", gsmCell.getPsc());
		} else if (l instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) l;

			JsonUtils.safePut(jsonCell, "type", "cdma");
			JsonUtils.safePut(jsonCell, "base-station-id", cdmaCell.getBaseStationId());
			JsonUtils.safePut(jsonCell, "base-station-lat", cdmaCell.getBaseStationLatitude());
			JsonUtils.safePut(jsonCell, "base-station-lng", cdmaCell.getBaseStationLongitude());
			JsonUtils.safePut(jsonCell, "network-id", cdmaCell.getNetworkId());
			JsonUtils.safePut(jsonCell, "system-id", cdmaCell.getSystemId());
		}

		// Only QA mode attaches the cell data; otherwise jsonObject stays empty.
		if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
			JsonUtils.safePut(jsonObject, "cell", jsonCell);
		}
	}

	@Override
	public void acquire(Context c) {
		if (cellLocation == null) {
			cellLocation = fetchCellLocation();
		}
		formatCellLocation(cellLocation);
	}

	@Override
	public JSONObject toJson() {
		return jsonObject;
	}

}
