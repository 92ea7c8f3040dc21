package com.quatadex.android.conditions;

import android.content.Context;

import com.quatadex.android.protocol.JsonModel;

import org.json.JSONObject;

public interface ConditionModel extends JsonModel {

	/**
	 * No-op model. acquire gathers nothing, and toJson always returns the NULL constant.
	 */
	public static final ConditionModel NULL_MODEL = new ConditionModel() {

		@Override
		public void acquire(Context c) {
		}

		@Override
		public JSONObject toJson() {
			return NULL;
		}

	};

	public abstract void acquire(Context c);

}
