/*
 * Stand-in for the BES earphone vendor library (com.bes.usblib), which no registry serves. Only the
 * members the app calls. This build switches the BES family off (Const.SUPPORT_FEATURE_BES_FMR), and
 * no BES device exists here: init reports that no device answered, and everything else is inert.
 */
package com.bes.usblib.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class BESImpl {
    /** What init returns when the device does not answer; 0 means success to the caller. */
    public static final int ERROR_NO_DEVICE = -1;

    public int init(Context context, UsbDeviceConnection connection, UsbDevice device) {
        return ERROR_NO_DEVICE;
    }

    public boolean isCdcDevice() {
        return false;
    }

    public boolean sendCdcCmd() {
        return false;
    }

    public void setHandModeFlag(boolean handMode) {
    }

    public String getProfileVersion() {
        return "";
    }

    public String getTypeCVersionString() {
        return "";
    }

    public String getFirmwareABInfo() {
        return "";
    }

    /** Returns 0 (done, auto mode), 1 (done, hand mode) or another value for a failure. */
    public int download(String binaryFilePath) {
        return ERROR_NO_DEVICE;
    }

    public int getProcessPerCent() {
        return 0;
    }

    @Override
    public void finalize() {
    }
}
