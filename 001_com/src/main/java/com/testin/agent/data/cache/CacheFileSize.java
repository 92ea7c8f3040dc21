/*
 * Holds one shared, writable byte limit; the default, 800 × 1024, is 819,200 bytes.
 */
package com.testin.agent.data.cache;

/**
 * Size, in bytes, at which MessageWriter starts a new packet file of the session. Bugout.setCacheFileSize
 * changes it.
 */
public final class CacheFileSize {
	public static long cacheFileSize = 800 * 1024;

	private CacheFileSize() {
	}
}
