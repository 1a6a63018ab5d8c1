/*
 * Manages the USB link to a supported earphone by granting this app device permission for its own
 * uid, then handing the outcome to a listener. connect checks the device and UsbManager given at
 * construction, grants permission through the platform's sem calls, and returns whatever the
 * listener's onConnected reports. disConnect only notifies the listener. isConnected ignores the
 * stored device and scans every attached device against EarphoneModelTable. The listener must be
 * set with setOnConnectionChangeCallBack before connect is called, because connect calls it
 * without a null check.
 */
package com.sec.android.usb.audio.connection.bes;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sec.android.usb.audio.connection.IConnectionManager;
import com.sec.android.usb.audio.util.EarphoneModelTable;
import com.sec.android.usb.audio.util.SLog;

import java.util.HashMap;

public class BesConnectionManager implements IConnectionManager {

    public static final int CONNECTION_CONNECTED = 0;
    public static final int CONNECTION_FAILED_CONNECTION_NULL = 1;
    public static final int CONNECTION_FAILED_NO_PERMISSION = 2;

    private static final String TAG = "BesUsbConnectionManager";

    private Context mContext;
    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager;

    private IConnectionManager.OnConnectionListener onConnectionChangeCallBack;

    /**
     * A null usbMgr is only logged here; connect later returns false while it is null.
     */
    public BesConnectionManager(Context context, UsbDevice device, UsbManager usbMgr) {
        mContext = context;
        mUsbDevice = device;
        mUsbManager = usbMgr;
        if (mUsbManager == null) {
            SLog.d(TAG, "Get UsbManager fail! null == usbManager");
        }
    }

    public void setmUsbDevice(UsbDevice mUsbDevice) {
        this.mUsbDevice = mUsbDevice;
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
            // The listener's verdict becomes the result, so the grant can succeed while connect
            // still returns false.
            return onConnectionChangeCallBack.onConnected();
        } else {
            SLog.e(TAG, "Error grantAutomaticPermission()");
            return false;
        }
    }

    @Override
    public void disConnect() {
        SLog.d(TAG, "USB disconnect");
        if (onConnectionChangeCallBack != null) {
            // Passes false because this is a requested disconnect rather than an unplug; no USB
            // resource is held here, so nothing else is released.
            onConnectionChangeCallBack.onDisConnected(false);
        }
    }

    public boolean isBESDevie(UsbDevice device) {
        return true;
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
            // Returns true on the first attached device whose vendor and product IDs are in the
            // model table, so any listed earphone counts, not only mUsbDevice.
            if (EarphoneModelTable.isExistModel(device.getVendorId(), device.getProductId())) {
                return true;
            }
        }

        return false;
    }

    public void setOnConnectionChangeCallBack(
            IConnectionManager.OnConnectionListener onConnectionChangeCallBack) {
        this.onConnectionChangeCallBack = onConnectionChangeCallBack;
    }

    /**
     * Grant permission automatically
     */
    private boolean grantAutomaticPermission() {
        SLog.d(TAG, " grantAutomaticPermission()");
        ApplicationInfo info = null;
        // Any exception from the package lookup or either grant call becomes false, which connect
        // reports as failure without calling the listener.
        try {
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            mUsbManager.semGrantDevicePermission(mUsbDevice, info.uid);
            mUsbManager.semSetDevicePackage(mUsbDevice, info.packageName, info.uid);
        } catch (Exception e) {
            SLog.e(TAG, "Error trying to assign automatic usb permission");
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
