package com.quatadex.android.conditions.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.conditions.ManifestProvider;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.ConditionFilters;

import org.json.JSONObject;

/**
 * Pushes a LOCATION condition on each new GPS fix or cell change between hook and unhook.
 */
public class LocationConditionWatcher {
	private static final String TAG = LocationConditionWatcher.class.getSimpleName();

	/**
	 * 1 * 5 * 60 * 1000 = 300000 ms, five minutes between updates per provider.
	 */
	private static final long LOCATION_MIN_UPDATE_TIME = 1 * 5 * 60 * 1000;

	LocationManager locationManager;
	TelephonyManager telephonyManager;
	private Context mContext;
	Handler handler;

	/**
	 * Runs on the handler's thread, so location callbacks arrive on that thread's Looper.
	 */
	Runnable registerRunnable = new Runnable() {

		@Override
        public void run() {
            // The network provider is requested only with fine permission. The GPS one below
            // accepts fine or coarse.
            if (ManifestProvider.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) && hasProvider(LocationManager.NETWORK_PROVIDER)) {

			// A minimum distance of 0 means updates are limited by time alone.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_UPDATE_TIME, 0, locationListener);
            } else {
                LibLog.w(TAG, "network Permission denied for requesting location updates "
                        + "(ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
            }
            if (hasProvider(LocationManager.GPS_PROVIDER) && (ManifestProvider.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ManifestProvider.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION))) {

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_UPDATE_TIME, 0, locationListener);
            } else {
                LibLog.w(TAG, "gps Permission denied for requesting location updates "
                        + "(ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
            }
		}
	};

	private final LocationListener locationListener = new LocationListener() {

		@Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
        public void onProviderEnabled(String provider) {
		}

		@Override
        public void onProviderDisabled(String provider) {
		}

		@Override
        public void onLocationChanged(Location location) {
			ConditionModel geoLoc = new GpsLocationCondition(location);
			// A null context works because acquire with a given location never uses it.
			geoLoc.acquire(null);

			sendLocation(geoLoc);
		}

	};

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
        public void onCellLocationChanged(CellLocation location) {
			// Null has nothing to send, and acquire would then query a TelephonyManager it never got.
			if (location == null) return;
			ConditionModel cellLoc = new CellLocationCondition(location);
			cellLoc.acquire(null);

			sendLocation(cellLoc);
		}

	};

	/**
	 * Handler binds to the constructing thread's Looper, so that thread needs one.
	 */
	public LocationConditionWatcher(Context context) {
		mContext = context;
		handler = new Handler();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void hook() {
		handler.post(registerRunnable);
		// Cell updates need only coarse permission, checked apart from the GPS and network ones.
		if (ManifestProvider.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        } else {
            LibLog.w(TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
        }
	}

	/**
	 * Checks all providers, disabled ones too, so registration can happen while a provider is off.
	 */
	boolean hasProvider(String providerName) {
		return locationManager.getAllProviders().contains(providerName);
	}

	/**
	 * Stops both listeners registered by hook.
	 */
	public void unhook() {
		// A registration posted by hook and not yet run would otherwise come after the removal.
		handler.removeCallbacks(registerRunnable);
		locationManager.removeUpdates(locationListener);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	void sendLocation(ConditionModel loc) {
		JSONObject jPayload = new JSONObject();
		// Each update is sent wrapped under "location".
		JsonUtils.safePut(jPayload, "location", loc.toJson());
		MyApplication.mClient.putCondition(jPayload, ConditionFilters.Filter.LOCATION);
	}

}
