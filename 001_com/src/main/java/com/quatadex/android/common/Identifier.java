package com.quatadex.android.common;

import android.os.Parcelable;

/**
 * Parcelable base whose equality depends only on value; getKey and getLabel play no part in
 * equals.
 */
abstract class Identifier implements Parcelable {

	protected String value = null;

	public abstract String getKey();
	public abstract String getLabel();

	public String getValue() {
		return value;
	}

    protected Identifier() {
	}

	public Identifier(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Identifier)) {
			return false;
		}
		Identifier other = (Identifier) o;
		// Reference check also makes two null values equal; one null value never equals a non-null
		// one.
		if (this.value == other.value) {
			return true;
		}
		return this.value != null && this.value.equals(other.value);
	}

}
