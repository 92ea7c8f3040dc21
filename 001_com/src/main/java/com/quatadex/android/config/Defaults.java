/*
 * Lists built-in on/off defaults, each pairing a lookup name equal to the constant's own name with
 * a boxed Boolean, which getValue and getName return.
 */
package com.quatadex.android.config;

public enum Defaults {
    CLIENT_LOGGING("CLIENT_LOGGING", false),
    CHECK_EMULATOR("CHECK_EMULATOR", true),
    ANONYMOUS_MODE("ANONYMOUS_MODE", false),
    WITH_UTEST("WITH_UTEST", false);

    private final String name;
    private final Boolean value;

    private Defaults(String name, Boolean value) {
        this.name = name;
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
