package com.quatadex.android.conditions.location;

import android.content.Context;

import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * Merges the GPS and cell conditions into one object.
 */
public class LocationCondition implements ConditionModel {
	JSONObject jsonObject = new JSONObject();

	private void formatLocations(Context context) {
		ConditionModel gpsLocation = new GpsLocationCondition(context);
		gpsLocation.acquire(context);
		// Replaces this object with the GPS result, so cell is added alongside geo.
		jsonObject = gpsLocation.toJson();

		ConditionModel cellLocation = new CellLocationCondition(context);
		cellLocation.acquire(context);
		final JSONObject jsonCell = cellLocation.toJson();
		// The cell model already keys its data under "cell", giving cell.cell in QA mode and an
		// empty cell otherwise.
		JsonUtils.safePut(jsonObject, "cell", jsonCell);
	}

	@Override
	public void acquire(Context c) {
		formatLocations(c);
	}

	@Override
	public JSONObject toJson() {
		return jsonObject;
	}

}
