/*
 * Maps a signed 16-bit HVCI status to a label. A value of 1 is success and -1 to -4 name errors,
 * so 0xFFFD cast to short (-3) gives INVALID_PARAM. Other values fall through to a generic text.
 */
package com.cyravik.headsetframework.hvci;

/**
 * HVCI status codes
 */
public final class HvciStatusCodes {

    /**
     * Converts a status code into a string representation.
     */
    public static String describeStatus(short status) {
        switch (status) {
            case 0x0001:
                return "SUCCESS";
            case -0x0004:
                return "ERROR";
            case -0x0003:
                return "INVALID_PARAM";
            case -0x0002:
                return "INVALID_REQUEST";
            case -0x0001:
                return "INVALID_OPCODE";
            default:
                return "Unknown status code.";
        }
    }
}
