/*
 * GENERAL sums all five distinct FeatureTable bits, 1+2+4+8+16 = 31, which equals their bitwise
 * OR.
 */
package com.sec.android.usb.audio.db.feature;

public class PhoneProductTable {
	public static final int GENERAL = FeatureTable.ANC_ON_OFF + FeatureTable.STEREO_MIC_ON_OFF + FeatureTable.FOTA_UPDATE + 
            FeatureTable.ANC_FORCE_TRAIN + FeatureTable.ADAPTIVE_ANC_PRESET;
}
