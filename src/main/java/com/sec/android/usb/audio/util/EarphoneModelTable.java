/*
 * Maps a USB product ID, checked against a vendor ID in isExistModel, to facts about an earphone:
 * whether the pair is recognized, audio or download mode, and chipset vendor. Each method switches
 * on the product ID and returns false or -1 for IDs it does not list.
 */
package com.sec.android.usb.audio.util;

public class EarphoneModelTable {

    /**
     * check model and verndor is exist.
     * @param vid usb vendor id
     * @param pid usb product id
     * @return true if the vid/pid pair belongs to a known earphone
     */
    public static boolean isExistModel(int vid, int pid) {
        // PID_BES_3001 and PID_BES_3001_OLD are not listed here, so they fall to default and
        // return false even though the other two methods map them.
        switch (pid) {
            case Const.PID_BES_FMR:
            case Const.PID_BES_FMR_OLD:
                if (vid != Const.VID_SAMSUNG) {
                    return false;
                }
                break;
            case Const.PID_SYNAPTICS:
                if (vid != Const.VID_SAMSUNG) {
                    return false;
                }
                break;
            case Const.CDC_PID_BES_3001:
                if (vid != Const.CDC_VID_SAMSUNG) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public static int getAudioMode(int pid) {
        switch (pid) {
            case Const.PID_BES_FMR:
            case Const.PID_BES_FMR_OLD:
            case Const.PID_SYNAPTICS:
            case Const.PID_BES_3001:
            case Const.PID_BES_3001_OLD:
                return Const.MODE_AUDIO;
            // Only the CDC product ID marks download mode.
            case Const.CDC_PID_BES_3001:
                return Const.MODE_DOWNLOAD;
        }
        return -1;
    }

    public static int getchipsetVendor(int pid) {
        switch (pid) {
            case Const.PID_BES_FMR:
            case Const.PID_BES_FMR_OLD:
            case Const.PID_BES_3001:
            case Const.PID_BES_3001_OLD:
            case Const.CDC_PID_BES_3001:
                // PhoneModelTable picks its BES model list from this code; -1 matches neither list
                // there.
                return Const.PRODUCT_BES;
            case Const.PID_SYNAPTICS:
                return Const.PRODUCT_SYNAPTICS;
            default:
                return -1;
        }
    }
}
