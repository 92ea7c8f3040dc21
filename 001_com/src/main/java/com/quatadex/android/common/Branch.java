/*
 * Renders a tree of named items as JSON member text: each Branch holds an ordered list of Branch
 * and Leaf children, and getKey and getLabel recurse through that list, asking each child for its
 * own text. The same list is what travels through a Parcel.
 */
package com.quatadex.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A named node of a Tree whose children are further Branch and Leaf items.
 */
class Branch extends Identifier {

	/**
	 * Callers fill this through getChildren. Rendering casts each entry to Identifier, so any
	 * other object here throws ClassCastException.
	 */
	private final List children = new ArrayList();

	public Branch(String value) {
		super(value);
	}

	public List getChildren() {
		return children;
	}

	/**
	 * "name":{children} with the children's keys joined by commas.
	 */
	@Override
	public String getKey() {
		// Example: "a" with leaves b=1 and c="x" gives "a":{"b":1,"c":"x"}, and with no children
		// it gives "a":{}.
		StringBuilder sb = new StringBuilder(JSONObject.quote(value)).append(":{");
		for (int i = 0; i < children.size(); ++i) {
			if (i > 0) sb.append(",");
			sb.append(((Identifier) children.get(i)).getKey());
		}
		return sb.append("}").toString();
	}

	/**
	 * Like getKey, with a space after the colon and each child on a line of its own.
	 */
	@Override
	public String getLabel() {
		StringBuilder sb = new StringBuilder(JSONObject.quote(value)).append(": {\n");
		for (int i = 0; i < children.size(); ++i) {
			sb.append(((Identifier) children.get(i)).getLabel());
			if (i + 1 < children.size()) sb.append(",");
			sb.append("\n");
		}
		return sb.append("}").toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(value);
		out.writeList(children);
	}

	public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
		public Branch createFromParcel(Parcel in) {
			Branch branch = new Branch(in.readString());
			// Refills the new branch's own list, so the children come back in the order they were
			// written.
			in.readList(branch.children, Branch.class.getClassLoader());
			return branch;
		}

		public Branch[] newArray(int size) {
			return new Branch[size];
		}
	};
}
