package com.cyravik.headsetframework.protocol;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.cyravik.headsetframework.dispatch.DispatchQueue;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Holds the device connection shared by the protocol subclasses. connection2 is null whenever no
 * connection is open.
 */
public abstract class UsbProtocol extends BaseProtocol {

    protected UsbDevice device;
    protected UsbManager usbManager;
    protected UsbDeviceConnection connection2;

    private DispatchQueue dispatchQueue;
    private UsbRequest request = null;

    public UsbProtocol(FrameworkSession session, String tag, UsbDevice device) {
        super(session, tag);
        this.device = device;
        this.usbManager = session.getUsbManager();
        dispatchQueue = new DispatchQueue("mReadDispatchQueue");
    }

    /**
     * Open a USB device connection.
     *
     * @return UsbDeviceConnection or null if the connection could not be opened
     */
    public UsbDeviceConnection openConnection() {
        LogHelper.printInfo(tag, "openUsbDeviceConnection");

        // Replaces any earlier connection reference without closing it.
        connection2 = usbManager.openDevice(device);
        if (connection2 == null) {
            LogHelper.printError(tag, "openUsbDeviceConnection: Failed to open UsbDeviceConnection");
        }
        return connection2;
    }

    /**
     * Closes the USB device connection, if it is currently open
     *
     */
    public void closeConnection() {
        LogHelper.printInfo(tag, "closeUsbDeviceConnection");
        // Setting the field to null makes repeated calls do nothing, and it makes
        // releaseInterface() skip its release.
        if (connection2 != null) {
            connection2.close();
            connection2 = null;
        }
    }

    /**
     * Claims a USB interface for communications with a device endpoint, forcing the claim
     * if needed.
     *
     * @param iface the USB interface to open
     * @return true, if the interface was successfully claimed; else false
     */
    public boolean claimInterface(UsbInterface iface) {
        LogHelper.printInfo(tag, "openUsbInterface");
        // This needs an open connection: connection2 must not be null here. Passing force = true
        // lets Android detach a kernel driver that holds the interface.
        boolean success = connection2.claimInterface(iface, true);
        if (success) {
            LogHelper.printInfo(tag, "openUsbInterface: Claim interface success");
        } else {
            LogHelper.printError(tag, "openUsbInterface: Cannot open interface");
        }
        return success;
    }

    /**
     * Closes a currently open USB interface.
     *
     * @param iface the USB interface to close
     */
    public void releaseInterface(UsbInterface iface) {
        LogHelper.printInfo(tag, "closeInterface " + (iface == null ? "null" : iface.toString()));
        if ((connection2 != null) && (iface != null)) {
            connection2.releaseInterface(iface);
        }
    }
}
