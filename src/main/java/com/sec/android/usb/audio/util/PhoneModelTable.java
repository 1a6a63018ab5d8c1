package com.sec.android.usb.audio.util;

import java.io.File;

public class PhoneModelTable {
    private static final String TAG = "PhoneModelTable";
    /**
     * Each value is a substring matched against the phone model name. For example, "G98" matches
     * any model name containing it.
     */
    private static String HUBBLE = "G98";
    private static String DAVINCI = "N97";
    private static String WINNER = "F90";
    private static String BLOOM = "F700";
    private static String BLOOMX = "F707";
    private static String CANVAS = "N98";
    private static String R1 = "A805";
    private static String R3 = "A908";
    private static String A60 = "A606";
    private static String M40 = "M405";
    private static String R5 = "G770";
    private static String R8 = "G78";
    private static String TAB_S6 = "T86";
    private static String TAB_S7 = "T87";
    private static String TAB_S7_PLUS = "T97";
    private static String TOP = "F916";
    private static String PALETTE = "G99";

    /* Phone model name fragments supported for BES earphones. */
    private static String besModelList[] = new String[] {
            R1, R3, A60, M40, TAB_S6, DAVINCI, WINNER, R5, HUBBLE, BLOOM, CANVAS,
            TAB_S7, TAB_S7_PLUS, TOP, R8, PALETTE, BLOOMX
    };

    /**
     * Unlike besModelList, this has no R3, A60, M40 or WINNER, so phones matched only by those get
     * false for Synaptics earphones.
     */
    private static String synapticsModelList[] = new String[] {
            DAVINCI, HUBBLE, BLOOM, CANVAS, TAB_S7, TAB_S7_PLUS, TAB_S6, R5, R1, TOP, R8, PALETTE, BLOOMX
    };

    /**
     * Check Bundle APP supported the model or not
     *
     * @param pid       of Earphone
     * @param modelName The name of Phone model.
     * @return true if Phone model name is located as Bundle APP suported group.
     */
    public static boolean getBundleAppSupportedEarphone(int pid, String modelName) {
        /* Test folders override the model check. */
        if (new File(Const.NO_CHECK_BUNDLE_APP_SUPPORTED).exists()) {
            // Checked first, so this folder wins even when NO_CHECK_MODEL_FOLDER also exists.
            return false;
        }
        if (new File(Const.NO_CHECK_MODEL_FOLDER).exists()) {
            return true;
        }

        boolean value = false;
        // A pid with no known chipset matches neither branch, and the result stays false.
        int product = EarphoneModelTable.getchipsetVendor(pid);

        /* Check whether the phone model name matches an entry of the earphone's chipset group. */
        if (product == Const.PRODUCT_BES) {
            for (String item : besModelList) {
                // modelName must not be null once the pid maps to a chipset. The loop does not
                // stop at the first match, but the result is the same.
                if (modelName.contains(item)) {
                    value = true;
                }
            }
        } else if (product == Const.PRODUCT_SYNAPTICS) {
            for (String item : synapticsModelList) {
                if (modelName.contains(item)) {
                    value = true;
                }
            }
        }
        SLog.i(TAG, "getBundleAppSupportedEarphone() > value : " + value + ", product : " + product
                + ", modelName : " + modelName);
        return value;
    }
}
