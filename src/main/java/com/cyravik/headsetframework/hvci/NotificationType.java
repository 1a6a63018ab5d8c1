/*
 * Lists the HVCI notification kinds and maps a notification's opcode and parameter onto one of
 * them. Three ordered tables are indexed first by opcode and then by parameter. Opcode 0x13 is a
 * fixed custom-action type, and any code outside the tables yields INVALID.
 */
package com.cyravik.headsetframework.hvci;

/**
 * HVCI Notifications
 */
public enum NotificationType {
    INVALID,
    LEFT_EAR_STATE_CHANGED,
    RIGHT_EAR_STATE_CHANGED,
    LEFT_ANC_CHANGED,
    RIGHT_ANC_CHANGED,
    ADAPT_STATE_CHANGED,
    ANTINOISE_STATE_CHANGED,
    SCV_STATE_CHANGED,
    HA_STATE_CHANGED,
    PHONE_CALL_STATE_CHANGED,
    AST_STATE_CHANGED,
    ONE_SHOT_TRAIN_UPDATE,
    ANC_LEVEL_CHANGED,
    BINAURAL_RECORDING_CHANGED,
    PLAYBACK_CHANGED,
    GPI0_STATE_CHANGED,
    GPI1_STATE_CHANGED,
    GPI2_STATE_CHANGED,
    GPI3_STATE_CHANGED,
    GPI4_STATE_CHANGED,
    GPI5_STATE_CHANGED,
    GPI6_STATE_CHANGED,
    GPI7_STATE_CHANGED,
    GPI8_STATE_CHANGED,
    GPI9_STATE_CHANGED,
    GPI10_STATE_CHANGED,
    GPI11_STATE_CHANGED,
    GPI12_STATE_CHANGED,
    GPI13_STATE_CHANGED,
    GPI14_STATE_CHANGED,
    GPI15_STATE_CHANGED,
    ANDROID_A_STATE_CHANGED,
    ANDROID_B_STATE_CHANGED,
    ANDROID_C_STATE_CHANGED,
    ANDROID_D_STATE_CHANGED,
    HVCI_D2H_CUSTOM_ACTION_NOTIFICATION;


    /**
     * Order matters here. A constant's index is the parameter that selects it under opcode 0x10,
     * and INVALID sits at index 0, so parameter 0 with that opcode decodes as INVALID.
     */
    private static final NotificationType[] CORE_TYPES = {
            INVALID,
            LEFT_EAR_STATE_CHANGED,
            RIGHT_EAR_STATE_CHANGED,
            LEFT_ANC_CHANGED,
            RIGHT_ANC_CHANGED,
            ADAPT_STATE_CHANGED,
            ANTINOISE_STATE_CHANGED,
            SCV_STATE_CHANGED,
            HA_STATE_CHANGED,
            PHONE_CALL_STATE_CHANGED,
            AST_STATE_CHANGED,
            ONE_SHOT_TRAIN_UPDATE,
            ANC_LEVEL_CHANGED,
            BINAURAL_RECORDING_CHANGED,
            PLAYBACK_CHANGED
    };
    private static final NotificationType[] GPI_TYPES = {
            GPI0_STATE_CHANGED,
            GPI1_STATE_CHANGED,
            GPI2_STATE_CHANGED,
            GPI3_STATE_CHANGED,
            GPI4_STATE_CHANGED,
            GPI5_STATE_CHANGED,
            GPI6_STATE_CHANGED,
            GPI7_STATE_CHANGED,
            GPI8_STATE_CHANGED,
            GPI9_STATE_CHANGED,
            GPI10_STATE_CHANGED,
            GPI11_STATE_CHANGED,
            GPI12_STATE_CHANGED,
            GPI13_STATE_CHANGED,
            GPI14_STATE_CHANGED,
            GPI15_STATE_CHANGED
    };
    private static final NotificationType[] ANDROID_TYPES = {
            ANDROID_A_STATE_CHANGED,
            ANDROID_B_STATE_CHANGED,
            ANDROID_C_STATE_CHANGED,
            ANDROID_D_STATE_CHANGED
    };
    /**
     * Group order matches opcode order: index 0 is opcode 0x10, 1 is 0x11 and 2 is 0x12.
     */
    private static final NotificationType[][] TYPE_GROUPS = {
            CORE_TYPES, GPI_TYPES, ANDROID_TYPES
    };

    static NotificationType fromCode(int opcode, int parameter) {
        if (opcode == 0x13) {
            return HVCI_D2H_CUSTOM_ACTION_NOTIFICATION;
        }

        // Opcodes from 0x10 upwards select a notification group; the parameter selects the
        // notification within that group.
        final int firstNibble = opcode - 0x10;
        // Opcodes below 0x10, including byte values above 0x7F that arrive sign-extended as
        // negative ints, and opcodes from 0x14 up all yield INVALID here. 0x13 was already handled
        // above.
        if (firstNibble < 0 || firstNibble >= TYPE_GROUPS.length) return INVALID;
        final NotificationType[] typeGroup = TYPE_GROUPS[firstNibble];
        final int secondNibble = parameter;
        // Example: opcode 0x11 with parameter 3 picks GPI3_STATE_CHANGED. Parameter 16 under the
        // same opcode is past the 16 GPI entries and returns INVALID.
        if (secondNibble < 0 || secondNibble >= typeGroup.length) return INVALID;
        return typeGroup[secondNibble];
    }
}
