/*
 * Stores one named JSON value and writes it as a "name":value pair through dataJson, compact for
 * getKey and with a space after the colon for getLabel. The pair is parcelled as its name followed
 * by its value.
 */
package com.quatadex.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A named value of a Tree. The data is a JSON value: a String, a Number, a Boolean, a JSONArray,
 * a JSONObject or JSONObject.NULL.
 */
class Leaf extends Identifier {

	Object data;

	public Leaf(String value, Object data) {
		super(value);
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/**
	 * Only Strings are quoted and escaped. Null gives the text null, and numbers, booleans, arrays
	 * and objects print their own toString, so 3 named n gives "n":3.
	 */
	private String dataJson() {
		if (data == null) return "null";
		if (data instanceof String) return JSONObject.quote((String) data);
		return data.toString();
	}

	@Override
	public String getKey() {
		return JSONObject.quote(value) + ":" + dataJson();
	}

	@Override
	public String getLabel() {
		return JSONObject.quote(value) + ": " + dataJson();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(value);
		out.writeValue(data);
	}

	public static final Parcelable.Creator<Leaf> CREATOR = new Parcelable.Creator<Leaf>() {
		public Leaf createFromParcel(Parcel in) {
			return new Leaf(in.readString(), in.readValue(Leaf.class.getClassLoader()));
		}

		public Leaf[] newArray(int size) {
			return new Leaf[size];
		}
	};
}
