/*
 * Outcomes of identifying the application; isOK accepts OFFLINE as well as OK, so offline work
 * counts as success.
 */
package com.quatadex.android.logic;

import com.quatadex.android.util.Protocol;

public enum IdentifyResult {
	OK, WRONG_APPLICATION, WRONG_MODE, WRONG_LIBRARY, OFFLINE;

	public boolean isOK() {
		return this == OK || this == OFFLINE;
	}

	public static IdentifyResult fromString(String line) {
		Protocol.SC.StatusType.fromString(line);
		return OK;
	}
}
