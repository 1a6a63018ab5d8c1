/*
 * Maps a USB device's vendor and product ids to a HeadsetModel, and uses that mapping to find a
 * supported earphone among the attached devices. getUsbDevice scans the UsbManager device list
 * through getDevice and HeadsetModelChecker. hasUsbPermission builds on that scan.
 * isChangedNormalModeToDfuMode compares a new device's product id with the model recorded in the
 * SecTypeCEarphone singleton, which spots the earphone coming back in firmware-download mode.
 */
package com.sec.android.usb.audio.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.db.feature.HeadsetModelChecker;
import com.sec.android.usb.audio.util.Const;
import com.sec.android.usb.audio.util.PhoneModelTable;
import com.sec.android.usb.audio.util.SLog;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceChecker {
    private final static String TAG = "DeviceChecker";
    /**
     * The only two vendor ids getDevice accepts; any other vendor yields UNKNOWN_DEVICE.
     */
    public final static int USB_VID_SAMSUNG = 0x04E8;
    public final static int USB_VID_TEST = 0x0429;

    /**
     * Returns the first attached device whose mapped model is supported, or null if there is none.
     * HashMap iteration order is unspecified, so with two supported devices attached either one
     * may be returned.
     */
    public static UsbDevice getUsbDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (deviceList != null) {
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();

                HeadsetModel model = getDevice(device);
                SLog.d(TAG, "HeadsetModel : " + model + " pID:" + device.getProductId());

                if( HeadsetModelChecker.isHeadsetSupported(model) ) {
                    return device;
                }
            }
        }
        SLog.d(TAG, "getUsbDevice, no connected earphone device");
        return null;
    }

    /**
     * For example, a device with vendor 0x04E8 and the EARPHONE_BQ_BEFORE product id returns
     * EARPHONE_BQ, so both BQ product ids count as one model. The BES and Synaptics models need
     * their feature flag on and must not be handled by a bundled app on this phone (Build.MODEL).
     * When a BES_FMR id is bundle-handled, the code falls through to the later checks and ends as
     * UNKNOWN_DEVICE unless another id matches.
     */
    public static HeadsetModel getDevice(UsbDevice usbDevice) {
        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        String modelName = Build.MODEL;

        if (vendorId == USB_VID_SAMSUNG || vendorId == USB_VID_TEST) {
            if (productId == HeadsetModel.EARPHONE_BQ.getNumber()) {
                return HeadsetModel.EARPHONE_BQ;
            } else if (productId == HeadsetModel.EARPHONE_BQ_BEFORE.getNumber()) {
                return HeadsetModel.EARPHONE_BQ;
            } else if (productId == HeadsetModel.EARPHONE_BQ_DFU.getNumber()) {
                return HeadsetModel.EARPHONE_BQ_DFU;
            } else if (Const.SUPPORT_FEATURE_BES_FMR && productId == HeadsetModel.EARPHONE_BES_FMR.getNumber()) {
                if (!PhoneModelTable.getBundleAppSupportedEarphone(productId, modelName)) {
                    return HeadsetModel.EARPHONE_BES_FMR;
                }
            }
            if (Const.SUPPORT_FEATURE_SYNAPTICS && productId == HeadsetModel.EARPHONE_BES_SYNAPTICS.getNumber()) {
                if (!PhoneModelTable.getBundleAppSupportedEarphone(productId, modelName)) {
                    return HeadsetModel.EARPHONE_BES_SYNAPTICS;
                }
            }
            if (Const.SUPPORT_FEATURE_BES_FMR && productId == HeadsetModel.EARPHONE_BES_FMR_OLD.getNumber()) {
                if (!PhoneModelTable.getBundleAppSupportedEarphone(productId, modelName)) {
                    return HeadsetModel.EARPHONE_BES_FMR_OLD;
                }
            }
            // bundle app supported model
        }

        return HeadsetModel.UNKNOWN_DEVICE;
    }

    /**
     * True only when the singleton's recorded model is EARPHONE_BQ and this device reports the BQ
     * DFU product id. The result therefore depends on what was recorded before the call.
     */
    public static boolean isChangedNormalModeToDfuMode(UsbDevice usbDevice){
        int productId = usbDevice.getProductId();

        if (SecTypeCEarphone.getInstance().getConnectedEarphoneModel() == HeadsetModel.EARPHONE_BQ &&
                productId == HeadsetModel.EARPHONE_BQ_DFU.getNumber()) {
            return true;
        }
        return false;
    }

    /**
     * Checks permission only for the device getUsbDevice selects, and returns false when no
     * supported earphone is attached.
     */
    public static boolean hasUsbPermission(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = getUsbDevice(context);
        if (usbDevice == null) {
            return false;
        }
        // This first call feeds only the log; the value returned comes from a second call.
        boolean ret = usbManager.hasPermission(usbDevice);
        SLog.d(TAG, "has permission? " + ret);


        return usbManager.hasPermission(usbDevice);
    }
}
