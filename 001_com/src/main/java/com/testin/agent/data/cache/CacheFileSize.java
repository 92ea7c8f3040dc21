package com.testin.agent.data.cache;

/**
 * Size limit, in bytes, of the agent's cache file. Bugout.setCacheFileSize changes it.
 */
public final class CacheFileSize {
	public static long cacheFileSize = 1024 * 1024;

	private CacheFileSize() {
	}
}
