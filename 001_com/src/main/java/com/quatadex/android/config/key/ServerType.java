/*
 * Server types a V1 key can carry, each tied to the integer written in the key.
 */
package com.quatadex.android.config.key;

public enum ServerType {
    SAAS(0),
    ON_PREMISE(1),
    UNKNOWN(-1);

    int value;

    ServerType(int value) {
        this.value = value;
    }

    /**
     * "0" gives SAAS and "1" gives ON_PREMISE; null, non-numeric or unmatched text gives UNKNOWN,
     * and so does "-1", through its own match.
     */
    static public ServerType fromString(String valueString) {
        try {
            int valueInt = Integer.parseInt(valueString);
            ServerType[] values = ServerType.values();
            for (ServerType type : values) {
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
