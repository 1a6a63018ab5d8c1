/*
 * A three-valued switch setting carrying the int codes 0, 1 and 2.
 */
package com.cyravik.headsetframework.hvci;

public enum ToggleState {
    DISABLE_OFF_END(0), ENABLE_ON_START(1), TOGGLE(2);

    private final int value;

    ToggleState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Never yields TOGGLE: true maps to 1 and false to 0.
     */
    public static ToggleState fromBoolean(boolean on) {
        return on ? ENABLE_ON_START : DISABLE_OFF_END;
    }
}
