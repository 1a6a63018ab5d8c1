/*
 * Feature flags, each a distinct power of two from 1 to 16, so a mask can combine them and each
 * can be tested with a bitwise AND.
 */
package com.sec.android.usb.audio.db.feature;

public class FeatureTable {
    public static final int ANC_ON_OFF = 1;
    public static final int STEREO_MIC_ON_OFF = 1 << 1;
    public static final int FOTA_UPDATE = 1 << 2;
    public static final int ANC_FORCE_TRAIN = 1 << 3;
    public static final int ADAPTIVE_ANC_PRESET = 1 << 4;
}
