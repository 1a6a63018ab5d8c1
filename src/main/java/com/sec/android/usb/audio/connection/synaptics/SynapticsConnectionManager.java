/*
 * Opens a USB connection to a Synaptics-chip earphone, attaches the FirmwareUpdate library to it
 * and reads firmware information before reporting success. connect grants this app device
 * permission, then UpdateFirmwareInfo runs checkIsCnxtUsbDevice. That step opens the device
 * through prepareUsbDevice and passes its file descriptor to connectSynaDevice, and
 * getFirmwareInfo then caches the firmware version. mUsbDeviceConnection, mUpdateFirmware and
 * mConexantConnected are shared state that disConnect and destroyConnection undo in reverse order.
 * A listener must be set before connect, because both its success path and its firmware-failure
 * path call it.
 */
package com.sec.android.usb.audio.connection.synaptics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.sec.android.usb.audio.connection.IConnectionManager;
import com.sec.android.usb.audio.util.EarphoneModelTable;
import com.sec.android.usb.audio.util.SLog;
import com.syna.FirmwareParam;
import com.syna.FirmwareUpdate;

import java.util.HashMap;

public class SynapticsConnectionManager implements IConnectionManager {

    private static final String TAG = "SynapticsConnection";
    private FirmwareUpdate mUpdateFirmware = null;
    private FirmwareParam firmwareParam;
    private String firmware_version;
    /**
     * True only while the library holds the open connection's descriptor; teardown uses it to
     * decide whether to detach the library first.
     */
    private boolean mConexantConnected = false;
    private Context mContext;
    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager;
    /**
     * Opened lazily by prepareUsbDevice and reused until disConnect or destroyConnection closes it
     * and sets it to null.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private IConnectionManager.OnConnectionListener onConnectionChangeCallBack;

    public SynapticsConnectionManager(Context context, UsbDevice device, UsbManager usbMgr) {
        mContext = context;
        mUsbDevice = device;
        mUsbManager = usbMgr;
        if (mUsbManager == null) {
            SLog.d(TAG, "Get UsbManager fail! null == usbManager");
        }
    }

    @Override
    public boolean connect() {
        SLog.d(TAG, " connect()");
        if (mUsbDevice == null || mUsbManager == null) {
            SLog.e(TAG, "mDevice is null");
            return false;
        }

        if (grantAutomaticPermission()) {
            SLog.d(TAG, " onConnectionChangeCallBack.onConnected()");
            if (UpdateFirmwareInfo()) {
                SLog.d(TAG, " UpdateFirmwareInfo is true");
                return onConnectionChangeCallBack.onConnected();
            } else {
                SLog.d(TAG, " UpdateFirmwareInfo is false");
                // Permission was granted but the device could not be opened or the library could
                // not attach, so the listener gets failure type 0; a failed grant instead returns
                // false without calling the listener.
                onConnectionChangeCallBack.onConnectionFailed(0);
                return false;
            }
        } else {
            SLog.e(TAG, "Error grantAutomaticPermission()");
            return false;
        }
    }

    public void destroyConnection() {
        SLog.i(TAG, "destroyConnection");
        if (mUsbDeviceConnection != null) {
            // The library is detached before close because it was handed this connection's file
            // descriptor.
            if (mConexantConnected) {
                mUpdateFirmware.disconnectSynaDevice();
                mConexantConnected = false;
            }
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        // With the device cleared, connect returns false until setUsbDevice supplies one again.
        mUsbDevice = null;
    }

    /**
     * Detaches the library and closes the USB connection. Unlike destroyConnection, it does not
     * clear mUsbDevice.
     */
    @Override
    public void disConnect() {
        SLog.i(TAG, "disConnect");
        if (mUsbDeviceConnection != null) {
            if (mConexantConnected) {
                mUpdateFirmware.disconnectSynaDevice();
                mConexantConnected = false;
            }
            mUsbDeviceConnection.close();
        }
        mUsbDeviceConnection = null;
    }

    @Override
    public boolean isConnected() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevList = usbManager.getDeviceList();
        for (UsbDevice device : usbDevList.values()) {
            if (device == null) {
                continue;
            }
            SLog.d(TAG, " isConnected() > pid : " + device.getProductId());
            // Matches any attached device in the model table, not necessarily mUsbDevice.
            if (EarphoneModelTable.isExistModel(device.getVendorId(), device.getProductId())) {
                return true;
            }
        }
        return false;
    }

    public void setOnConnectionChangeCallBack(IConnectionManager.OnConnectionListener onConnectionChangeCallBack) {
        this.onConnectionChangeCallBack = onConnectionChangeCallBack;
    }

    /**
     * Grant permission automatically
     */
    private boolean grantAutomaticPermission() {
        SLog.d(TAG, " grantAutomaticPermission()");
        ApplicationInfo info;
        try {
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mUsbManager.semGrantDevicePermission(mUsbDevice, info.uid);
            mUsbManager.semSetDevicePackage(mUsbDevice, info.packageName, info.uid);
        } catch (Exception e) {
            SLog.e(TAG, "Error trying to assign automatic usb permission");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns false when the device cannot be opened or the library cannot attach; on success it
     * also refreshes firmwareParam and firmware_version as a side effect.
     */
    public boolean UpdateFirmwareInfo() {
        if (checkIsCnxtUsbDevice()) {
            firmwareParam = getFirmwareInfo();
        } else {
            SLog.e(TAG, "checkIsCnxtUsbDevice is false");
            return false;
        }

        return true;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        SLog.d(TAG, " setUsbDevice");
        mUsbDevice = usbDevice;
    }

    /**
     * Null until a successful UpdateFirmwareInfo has read the device.
     */
    public String getFirmwareVersion() {
        return firmware_version;
    }

    /**
     * Null before the first checkIsCnxtUsbDevice call.
     */
    public FirmwareUpdate getmUpdateFirmware() {
        return mUpdateFirmware;
    }

    private boolean checkIsCnxtUsbDevice() {
        if (prepareUsbDevice()) {
            SLog.d(TAG, " prepareUsbDevice is true");
            // A new library object is created on every call, replacing any earlier one.
            mUpdateFirmware = new FirmwareUpdate();
            if (mUpdateFirmware != null) {
                // The library works on the raw descriptor of the open connection, so
                // prepareUsbDevice must have succeeded first.
                if (mUpdateFirmware.connectSynaDevice(mUsbDeviceConnection.getFileDescriptor())) {
                    mConexantConnected = true;
                    return mConexantConnected;
                } else {
                    SLog.e(TAG, "connect Conexant Device failed \n");
                }
            } else {
                SLog.e(TAG, "ConexantUpdateFirmware is not OK");
            }
        } else {
            SLog.d(TAG, " prepareUsbDevice is false");
        }

        return false;

    }

    private boolean prepareUsbDevice() {
        // An already open connection is reused without rechecking permission, so repeat calls
        // return true at once.
        if (mUsbDeviceConnection == null) {
            SLog.d(TAG, "prepareUsbDevice");

            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                // Relies on the permission just granted by grantAutomaticPermission; without it
                // openDevice is never tried.
                if (usbManager.hasPermission(mUsbDevice)) {
                    try {
                        mUsbDeviceConnection = usbManager.openDevice(mUsbDevice);
                    } catch (Exception e) {
                        SLog.e(TAG, "***** mUsbManager.openDevice is fail");
                        return false;
                    }
                    if (mUsbDeviceConnection == null) {
                        SLog.e(TAG, "***** prepareUsbDevice UsbDeviceConnection is not OK");
                        return false;
                    }
                } else {
                    SLog.e(TAG, "****** prepareUsbDevice: Synaptics device has no permission");
                    return false;
                }
            } else {
                SLog.e(TAG, "***** prepareUsbDevice UsbManager is not OK");
                return false;
            }
        }

        return true;
    }

    public FirmwareParam getFirmwareInfo() {
        // Must run after checkIsCnxtUsbDevice has created mUpdateFirmware; reading the info also
        // updates the cached firmware_version.
        FirmwareParam firmwareParamInfo = mUpdateFirmware.getSynaDeviceInfo();

        firmware_version = firmwareParamInfo.getFirmware_version();

        SLog.d(TAG, "getFirmwareInfo: " + firmwareParamInfo.getManufacture() + " # " + firmwareParamInfo.getProduct());

        return firmwareParamInfo;
    }
}
