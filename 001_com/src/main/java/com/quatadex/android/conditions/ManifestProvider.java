package com.quatadex.android.conditions;

import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestProvider {

	/**
	 * Grants seen by an incoming IPC caller, or by this app itself when not in one.
	 */
	public static boolean hasPermission(Context ctx, String permission) {
		if (ctx.checkCallingOrSelfPermission(permission)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

}
