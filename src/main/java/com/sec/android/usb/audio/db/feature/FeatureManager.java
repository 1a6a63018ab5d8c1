/*
 * Builds the list of feature flags a headset offers: the switch picks a bitmask for the model,
 * then each tested FeatureTable bit set in that mask is added to the list in a fixed order.
 */
package com.sec.android.usb.audio.db.feature;

import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;

public class FeatureManager {
    private static final String TAG = "FeatureManager";

    public static ArrayList<Integer> getFeatureList(HeadsetModel headsetModel, int phoneProductCode) {
        SLog.e(TAG, "Device model : " + headsetModel);
        ArrayList<Integer> featureList = new ArrayList<>();

        int totalFeature = 0;
        // Only the three BQ models get a mask, and only when the code equals
        // PhoneProductTable.GENERAL exactly; anything else leaves 0 and an empty list. A null
        // model throws NullPointerException here.
        switch (headsetModel) {
            case EARPHONE_BQ:
            case EARPHONE_BQ_BEFORE:
            case EARPHONE_BQ_DFU:
                if (phoneProductCode == PhoneProductTable.GENERAL) {
                    totalFeature = HeadsetProductTable.BQ;
                }
                break;
            case UNKNOWN_DEVICE:
                SLog.e(TAG, "unknown device model");
                break;
            default:
                break;
        }

        SLog.d(TAG, "getFeatureList totalFeature = " + totalFeature);

        // Example: EARPHONE_BQ with GENERAL gives mask 4, so only this branch's sibling for
        // FOTA_UPDATE passes and the list is [4].
        if ((totalFeature & FeatureTable.ANC_ON_OFF) > 0) {
            featureList.add(FeatureTable.ANC_ON_OFF);
        }
        if ((totalFeature & FeatureTable.STEREO_MIC_ON_OFF) > 0) {
            featureList.add(FeatureTable.STEREO_MIC_ON_OFF);
        }
        if ((totalFeature & FeatureTable.FOTA_UPDATE) > 0) {
            featureList.add(FeatureTable.FOTA_UPDATE);
        }

        return featureList;
    }
}
