package com.cyravik.headsetframework.api;

/**
 * A three-state flag in which each constant pairs a boolean with a display label, so NOT_SUPPORTED
 * and DISABLED both convert to false.
 */
public enum Enabled {
    NOT_SUPPORTED(false, "Not Supported"),
    ENABLED(true, "Enabled"),
    DISABLED(false, "Disabled");

    private final boolean enabledFlag;
    private final String label;

    Enabled(boolean enabledFlag, String label) {
        this.enabledFlag = enabledFlag;
        this.label = label;
    }

    /**
     * Never yields NOT_SUPPORTED.
     */
    public static Enabled fromBoolean(boolean b) {
        return b ? Enabled.ENABLED : Enabled.DISABLED;
    }

    public String getName() {
        return label;
    }

    public boolean toBoolean() {
        return enabledFlag;
    }
}
