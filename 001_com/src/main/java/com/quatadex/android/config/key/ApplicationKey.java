/*
 * Decides how the configuration's apiKey is read. newInstance tries the five-part V1 format, then
 * any non-empty key, then an empty fallback that never validates, and returns the first one whose
 * isValid passes. The static Adler-32 helpers produce the checksum that the V1 format checks.
 */
package com.quatadex.android.config.key;

import com.quatadex.android.config.Configuration;

import java.util.zip.Adler32;

public abstract class ApplicationKey {

    Configuration configuration;

    ApplicationKey(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Factory method
     */
    public static ApplicationKey newInstance(Configuration configuration) {
        // V1 must be tried first, because every V1 key is also a non-empty key that the Standard
        // check would accept.
        ApplicationKey key = new ApplicationKeyV1(configuration);
        if (key.isValid()) {
            return key;
        }

        key = new ApplicationKeyStandard(configuration);
        if (key.isValid()) {
            return key;
        }

        return new ApplicationKeyEmpty();
    }

    public abstract boolean isValid();

    public abstract void apply();

    /**
     * Returns 0 for null, and otherwise the Adler-32 of the string's bytes in the platform default
     * charset.
     */
    public static long adler32(String string) {
        if (string == null) {
            return 0;
        }
        Adler32 adler32 = new Adler32();
        byte[] bytes = string.getBytes();
        adler32.update(bytes, 0, bytes.length);
        return adler32.getValue();
    }

    /**
     * Lowercase hex with no leading zeros, e.g. "a" gives 0x00620062, returned as "620062"; null
     * gives "0".
     */
    public static String checksumAdler32(String string) {
        return Long.toHexString(adler32(string));
    }

}
