package com.sec.android.usb.audio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.db.feature.HeadsetModelChecker;
import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.Const;
import com.sec.android.usb.audio.util.EarphoneModelTable;
import com.sec.android.usb.audio.util.PhoneModelTable;
import com.sec.android.usb.audio.util.SLog;

/**
 * Handles USB attach and detach. Intents without EXTRA_DEVICE are ignored before any state
 * changes.
 */
public class EarphoneStateManager extends BroadcastReceiver {
    private static final String TAG = "EarphoneStateManager";

    public EarphoneStateManager() {
        SLog.d(TAG, "EarphoneStateManager");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int earphoneState;
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        SLog.d(TAG, "onReceive : " + action);

        if( usbDevice != null ) {
            SLog.d(TAG, "device info - vId:" + usbDevice.getVendorId() + " pId:" + usbDevice.getProductId()
                    + " deviceClass:" + usbDevice.getDeviceClass() + " deviceId:" + usbDevice.getDeviceId()
                    + " " + usbDevice.getDeviceSubclass() + " manufactureName:" + usbDevice.getManufacturerName()
                    + " deviceProtocol:"+usbDevice.getDeviceProtocol() );

        } else {
            return;
        }

        // Read before any update, so the switch and the detach branch act on the state from before
        // this event.
        earphoneState = SecTypeCEarphone.getInstance().getEarphoneState();
        SLog.d(TAG, "Previous earphoneState = " + earphoneState);

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            SLog.d(TAG, "ACTION_USB_DEVICE_ATTACHED");

            // Recorded for every attached device before the state switch, including unsupported
            // ones, which store UNKNOWN_DEVICE.
            SecTypeCEarphone.getInstance().setConnectedEarphoneModel(DeviceChecker.getDevice(usbDevice));
            SecTypeCEarphone.getInstance().setmUsbDevice(usbDevice);

            /*********** update earphone state ***********/
            switch(earphoneState) {
                case SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_DISCONNECTED:
                    // A DFU-mode device seen while nothing was connected leaves the state
                    // disconnected and returns. No service start, attached broadcast or FOTA event follows.
                    if( HeadsetModelChecker.isDfuMode(usbDevice) ) {
                        SLog.d(TAG, "DFU mode earphone connected at first time");
                        return;
                    }
                    SecTypeCEarphone.getInstance().setEarphoneState(
                            SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_CONNECTED);
                    break;
                // While the earphone is about to reboot into DFU, the state stays unless the device
                // is detected as having switched to DFU.
                case SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_READY_REBOOT_TO_DFU:
                    if( DeviceChecker.isChangedNormalModeToDfuMode(usbDevice) ) {
                        SLog.d(TAG, "changed dfu mode > checked");
                        SecTypeCEarphone.getInstance().setEarphoneState(
                                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_CONNECTED_DFU);
                    }
                    break;
                // Any other prior state resets to connected.
                default:
                    SecTypeCEarphone.getInstance().setEarphoneState(
                            SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_CONNECTED);
                    break;
            }

            // The main service is started only when the app is in the foreground or a firmware
            // update is running.
            if (SecTypeCEarphone.getInstance().isIsForegrounded() || SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
                SLog.d(TAG, "Foreground or FW updating state");
                SecTypeCEarphone.getInstance().startMainService();
            }

            CommonUtils.sendLocalBroadcastEvent(context, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_EARPHONE_ATTACHED);
            
            // notify the FOTA service for supported earphones not handled by a bundled app

            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            String modelName = Build.MODEL;

            SLog.d(TAG, "onReceive VID:" + vid +" PID = " + pid + ", modelName = " + modelName);
            // FOTA events go only to models in the earphone table that the bundled app does not
            // handle. BES starts the FOTA service in audio mode and starts FOTA directly in
            // download mode. Synaptics acts only in audio mode. Other combinations send nothing.
            if(EarphoneModelTable.isExistModel(vid, pid)) {
                if(!PhoneModelTable.getBundleAppSupportedEarphone(pid, modelName)) {
                    SLog.d(TAG, "the earphone is supported");
                    int chipsetVendor =  EarphoneModelTable.getchipsetVendor(pid);
                    int audioMode = EarphoneModelTable.getAudioMode(pid);
                    switch(chipsetVendor) {
                        case Const.PRODUCT_BES:
                             if(audioMode == Const.MODE_AUDIO) {
                                 SLog.d(TAG, "MODE_AUDIO");
                                 CommonUtils.sendLocalBroadcastEvent(context, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_START_FOTA_SERVICE);
                             } else if(audioMode == Const.MODE_DOWNLOAD) {
                                 SLog.d(TAG, "MODE_DOWNLOAD");
                                 CommonUtils.sendLocalBroadcastEvent(context, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_START_FOTA);
                             }
                             break;
                        case Const.PRODUCT_SYNAPTICS:
                             if(audioMode == Const.MODE_AUDIO) {
                                 SLog.d(TAG, "PID_SYNAPTICS");
                                 CommonUtils.sendLocalBroadcastEvent(context, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_START_FOTA_SERVICE);
                             }
                             break;
                        default:
                             SLog.d(TAG, "default");
                             break;
                    }
                }
            }

        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            
            // Outside a firmware update, a detach stops the service and resets the model and the
            // state to disconnected. During an update, the service and the recorded model are left
            // in place, and only the DFU-mode state goes back to disconnected.
            if(!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
                SLog.d(TAG, "ACTION_USB_DEVICE_DETACHED, isFirmwareUpdatingState false");
                
                SecTypeCEarphone.getInstance().stopMainService();
                SecTypeCEarphone.getInstance().setConnectedEarphoneModel(HeadsetModel.UNKNOWN_DEVICE);
                SecTypeCEarphone.getInstance().setEarphoneState(
                        SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_DISCONNECTED);
            } else {
                if (earphoneState == SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_CONNECTED_DFU) {
                    SecTypeCEarphone.getInstance().setEarphoneState(
                            SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_DISCONNECTED);
                }
            }
            // Sent on every detach, in both branches.
            CommonUtils.sendLocalBroadcastEvent(context, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_EARPHONE_DETACHED);
        }
    }
}
