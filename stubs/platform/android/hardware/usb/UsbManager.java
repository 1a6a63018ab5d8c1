/*
 * Compile-time stand-in for android.hardware.usb.UsbManager as one phone maker's platform has it:
 * the ordinary members the app calls, plus semGrantDevicePermission and semSetDevicePackage, which
 * only that maker's phones have. The build compiles the app against this class and then deletes its
 * .class file, so the packaged app and the tests use the platform's own UsbManager; the sem calls
 * stay behind CommonUtils.isSupportSemApi and never run elsewhere.
 */
package android.hardware.usb;

import android.app.PendingIntent;

import java.util.HashMap;

public class UsbManager {
    public static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_PERMISSION_GRANTED = "permission";

    public HashMap<String, UsbDevice> getDeviceList() {
        throw new UnsupportedOperationException();
    }

    public boolean hasPermission(UsbDevice device) {
        throw new UnsupportedOperationException();
    }

    public UsbDeviceConnection openDevice(UsbDevice device) {
        throw new UnsupportedOperationException();
    }

    public void requestPermission(UsbDevice device, PendingIntent pi) {
        throw new UnsupportedOperationException();
    }

    public void semGrantDevicePermission(UsbDevice device, int uid) {
        throw new UnsupportedOperationException();
    }

    public void semSetDevicePackage(UsbDevice device, String packageName, int uid) {
        throw new UnsupportedOperationException();
    }
}
