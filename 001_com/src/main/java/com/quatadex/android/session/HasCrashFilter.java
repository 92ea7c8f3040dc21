package com.quatadex.android.session;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to get a list of folders that contain a crashed session
 */
final class HasCrashFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		File sessionDir = new File(dir, filename);

		String[] out = sessionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// This name must match Storage's CRASH_FILE. A plain file lists as null and is
				// rejected.
				return name.equals("has_crash");
			}
		});

		return out != null && out.length > 0;
	}
}
