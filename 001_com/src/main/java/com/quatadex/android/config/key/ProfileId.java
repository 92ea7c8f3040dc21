/*
 * Profile ids a V1 key can carry, each tied to the integer written in the key.
 */
package com.quatadex.android.config.key;

public enum ProfileId {
    DEFAULT(0),
    SDK(1),
    BETA(2),
    UNKNOWN(-1);

    int value;

    ProfileId(int value) {
        this.value = value;
    }

    /**
     * Parses an int and returns the constant with that value, e.g. "2" gives BETA; null,
     * non-numeric or unmatched text gives UNKNOWN.
     */
    static public ProfileId fromString(String value) {
        try {
            int valueInt = Integer.parseInt(value);
            ProfileId[] values = ProfileId.values();
            for (ProfileId type : values) {
                if (type.value == valueInt) {
                    return type;
                }
            }

            return UNKNOWN;
        } catch (NumberFormatException e) {
            return UNKNOWN;
        }
    }
}
