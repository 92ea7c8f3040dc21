package com.quatadex.android.session;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to get a list of folders containing log files waiting to be sent to the server
 */
final class HasMessagesFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		File sessionDir = new File(dir, filename);
		String[] out = sessionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("messages");
			}
		});

		// list returns null for anything that is not a directory, so plain files are never
		// reported as sessions.
		return out != null && out.length > 0;
	}
}
