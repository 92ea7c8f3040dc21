package com.quatadex.android.conditions.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Last known location. QA mode sends full precision, and other modes send only coarse latitude and
 * longitude.
 */
public class GpsLocationCondition implements ConditionModel {
	private static final String TAG = GpsLocationCondition.class.getSimpleName();

	JSONObject jsonObject = new JSONObject();

	Location location = null;
	LocationManager locationManager;

	public GpsLocationCondition(Location l) {
		location = l;
	}

	public GpsLocationCondition(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	void formatGeoLocation(Location l) {
		if (l == null) {
			return;
		}
		JSONObject geo = new JSONObject();
		// geo is attached in every mode whenever a location exists; only its contents depend on
		// mode.
		JsonUtils.safePut(jsonObject, "geo", geo);
		if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
			JsonUtils.safePut(geo, "latitude", l.getLatitude());
			JsonUtils.safePut(geo, "longitude", l.getLongitude());

			if (l.hasAltitude()) {
				JsonUtils.safePut(geo, "altitude", l.getAltitude());
			}

			// The single accuracy radius is reported as both horizontal and vertical.
			if (l.hasAccuracy()) {
				final JSONObject accuracy = new JSONObject();
				float floatAccuracy = l.getAccuracy();
				JsonUtils.safePut(accuracy, "horizontal", floatAccuracy);
				JsonUtils.safePut(accuracy, "vertical", floatAccuracy);
				JsonUtils.safePut(geo, "accuracy", accuracy);
			}
		} else {
			double latRounded = Math.round(l.getLatitude() * 1000);
			latRounded = latRounded / 1000;
			double longRounded = Math.round(l.getLongitude() * 1000);
			longRounded = longRounded / 1000;
			JsonUtils.safePut(geo, "latitude", latRounded);
			JsonUtils.safePut(geo, "longitude", longRounded);
		}
	}

	Location fetchGeoLocation() {
		try {
			Location myLocation = null;
			// Enabled providers only. An empty list returns null.
			List<String> providers = locationManager.getProviders(true);
			// Loop over the providers backwards and stop at the first known location
			for (int i = providers.size() - 1; i >= 0; i--) {
				myLocation = locationManager.getLastKnownLocation(providers.get(i));
				if (myLocation != null) {
					break;
				}
			}
			return myLocation;
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
			return null;
		}
	}

	@Override
	public void acquire(Context c) {
		// A location given to the constructor is used as is; only a null one is looked up.
		if (location == null) {
			location = fetchGeoLocation();
		}
		formatGeoLocation(location);
	}

	@Override
	public JSONObject toJson() {
		return jsonObject;
	}

}
