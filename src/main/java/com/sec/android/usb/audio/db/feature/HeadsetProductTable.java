/*
 * Per-headset feature masks; BQ enables only the FOTA_UPDATE bit, value 4.
 */
package com.sec.android.usb.audio.db.feature;

public class HeadsetProductTable {
    static final int BQ = FeatureTable.FOTA_UPDATE;
}
