package com.quatadex.android.session;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to get a list of folders corresponding to sessions having no log files waiting to be sent to the server.
 */
final class EmptySessionFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		File sessionDir = new File(dir, filename);

		String[] out = sessionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("messages");
			}
		});

		// This is the inverse of HasMessagesFilter. A null listing counts as empty, so plain files
		// in the sessions dir are accepted too.
		return out == null || out.length == 0;
	}
}
