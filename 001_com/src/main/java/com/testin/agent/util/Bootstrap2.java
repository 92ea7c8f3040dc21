/*
 * Reads the host app's requested permissions through the package manager and checks each entry of
 * BugoutConfig.permissions against them. It logs through Logger2, which prints only while debug is
 * on or no config exists.
 */
package com.testin.agent.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.testin.agent.BugoutConfig;
import com.testin.agent.core.AgentState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Start-up check of the plain init path: logs each permission the agent needs that the host app's
 * manifest does not request.
 */
public final class Bootstrap2 {

	private Bootstrap2() {
	}

	public static void init() {
		// Starts empty, so when the package lookup fails or the app requests nothing, every needed
		// permission is reported missing. AgentState.context must already be set.
		List<String> requested = Collections.emptyList();
		try {
			PackageInfo info = AgentState.context.getPackageManager().getPackageInfo(
					AgentState.context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				requested = Arrays.asList(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.print("Cannot read the app's permissions: " + e);
		}
		for (String permission : BugoutConfig.permissions) {
			if (!requested.contains(permission)) {
				Logger2.print("Bugout needs " + permission + " in AndroidManifest.xml");
			}
		}
	}
}
