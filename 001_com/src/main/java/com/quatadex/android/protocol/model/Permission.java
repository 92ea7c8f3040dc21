package com.quatadex.android.protocol.model;

public enum Permission {
    FULL,
    DONT_LOG,
    NONE;

    /**
     * Resolve permission type from string.
     *
     * @param value string representation of the permission.
     * @return resolved permission or {@link #NONE} if not resolvable.
     */
    public static Permission fromString(String value) {
        if (value != null) {
            for (Permission p : values()) {
                // Matching ignores case, so "full" gives FULL. Null, empty and unknown values fall
                // through to NONE.
                if (value.equalsIgnoreCase(p.name())) {
                    return p;
                }
            }
        }
        return NONE;
    }
}
