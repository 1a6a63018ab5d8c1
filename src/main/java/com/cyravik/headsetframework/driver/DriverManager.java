/*
 * Finds an attached USB device that matches a configured list of supported products, in normal
 * mode or in DFU mode, and starts the matching firmware-update driver on it. startPolling scans
 * once straight away and then on a repeating one-second DispatchTimer on the framework thread.
 * Polling ends when a driver starts, since startDriver calls stopPolling, or once 60 seconds have
 * passed. The current driver lives in the shared FrameworkSession, and stopDriver and
 * onDeviceDetached clear it along with the headset service's headset. setSupportedDevices must be
 * called before polling, because scans iterate that list.
 */
package com.cyravik.headsetframework.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.dispatch.DispatchTimer;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;
import com.cyravik.headsetframework.firmware.dfu.DfuDriver;

import java.util.HashMap;
import java.util.List;

public class DriverManager {
    private final FrameworkSession framework;

    /**
     * Only logs a granted permission and starts nothing itself, so a device granted in test mode
     * is picked up by a later poll tick, as long as polling has not timed out.
     */
    final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyravik.USB_PERMISSION")) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    LogHelper.info("DriverManager", "USB permission granted");
                }
            }
        }
    };

    /**
     * Set from elapsedRealtime in startPolling and used as the base for the timeout check in
     * onPollTick.
     */
    private long pollStartTime;
    private final static int POLL_FREQUENCY_MS = 1000;
    private final static int POLL_TIMEOUT_MS = 60000;
    /**
     * Null whenever no polling is running; stopPolling relies on this to make repeat calls
     * harmless.
     */
    private DispatchTimer pollingTimer = null;
    /**
     * Stored by reference; a scan before setSupportedDevices would iterate null in the
     * SupportedDevice lookups.
     */
    private List<SupportedDevice> supportedDevices = null;


    public DriverManager(FrameworkSession framework) {
        this.framework = framework;
    }

    /**
     * Keeps the list and logs each entry, printing the DFU vendor and product ids only for entries
     * that have a DFU id.
     */
    public void setSupportedDevices(List<SupportedDevice> devices) {
        supportedDevices = devices;

        for (SupportedDevice device : supportedDevices) {
            ProductId dfuProductId = device.getDfuProductId();
            if (dfuProductId != null) {
                LogHelper.info("DriverManager", "Supported USB Device VID: %d, PID: %d, DFU VID: %d, DFU PID: %d, Headset Type: %s ",
                        device.getProductId().getVendorIdInt(),
                        device.getProductId().getProductIdInt(),
                        dfuProductId.getVendorIdInt(),
                        dfuProductId.getProductIdInt(),
                        device.getHeadsetType().getName());
            } else {
                LogHelper.info("DriverManager", "Supported USB Device VID: %d, PID: %d, Headset Type: %s ",
                        device.getProductId().getVendorIdInt(),
                        device.getProductId().getProductIdInt(),
                        device.getHeadsetType().getName());
            }
        }
    }


    /**
     * Calls stopPolling first so a second call does not leave an earlier timer running, and it
     * restarts the 60-second window.
     */
    public void startPolling() {
        LogHelper.info("DriverManager", "Start polling for connected device");
        stopPolling();
        pollStartTime = SystemClock.elapsedRealtime();
        pollingTimer = new DispatchTimer(POLL_FREQUENCY_MS, true, framework.getFrameworkThread(), this::onPollTick);

        // Scans at once rather than waiting a full second for the first tick. If this scan starts
        // a driver, startDriver stops the timer created just above.
        scanForDevices();
    }

    private void onPollTick() {
        // The check is strictly greater than. For example, with a start at 5000 ms, a tick at
        // 65000 gives 60000 and still scans, while a tick at 66000 gives 61000 and stops.
        if (SystemClock.elapsedRealtime() - pollStartTime > POLL_TIMEOUT_MS) {
            LogHelper.info("DriverManager", "Polling has timed out");
            stopPolling();
        } else {
            scanForDevices();
        }
    }

    public void stopPolling() {
        if (pollingTimer != null) {
            LogHelper.info("DriverManager", "Stop polling for connected device");
            pollingTimer.stop();
            pollingTimer = null;
        }
    }

    /**
     * Ignores detaches while no driver is running and detaches of any device other than the one
     * the current driver holds.
     */
    public void onDeviceDetached(UsbDevice detachedDevice) {
        FirmwareUpdateDriver driver = framework.getDriver();
        if (driver == null) {
            return;
        }

        if (detachedDevice.equals(driver.getUsbDevice())) {
            LogHelper.info("DriverManager", "USB device detatched VID %d, PID %d ", detachedDevice.getVendorId(), detachedDevice.getProductId());
            stopDriver();
        }
    }

    /**
     * Stops the driver before clearing it from the session, then clears the headset so the service
     * no longer reports one.
     */
    public void stopDriver() {
        if (framework.getDriver() != null) {
            LogHelper.info("DriverManager", "Stopping current driver");
            framework.getDriver().stop();
            framework.setDriver(null);
            framework.getHeadsetService().setHeadset(null);
        }
    }


    /**
     * Checks each device for a normal-mode match first and then for a DFU match. The loop breaks
     * after the first match, so a scan starts at most one driver. HashMap value order is
     * unspecified, so when several supported devices are attached, which one wins is not fixed.
     */
    private void scanForDevices() {
        // Loop through all the USB connected devices on the system
        UsbManager usbManager = framework.getUsbManager();
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (!devices.isEmpty()) {
            for (UsbDevice device : devices.values()) {
                SupportedDevice supportedDevice = SupportedDevice.findSupported(supportedDevices, device.getVendorId(), device.getProductId());
                if (supportedDevice != null) {
                    LogHelper.info("DriverManager", "Found supported USB device VID: %d, PID: %d, Headset Type: %s",
                            device.getVendorId(), device.getProductId(), supportedDevice.getHeadsetType().getName());

                    FirmwareUpdateDriver driver = supportedDevice.getHeadsetType().getDriver();
                    // Passes the ids from the supported entry together with the real UsbDevice, so
                    // the driver receives both the normal and DFU ids for later use.
                    startDriver(driver, supportedDevice.getProductId(), supportedDevice.getDfuProductId(), device);
                    break;
                } else {
                    SupportedDevice supportedDfuDevice = SupportedDevice.findDfu(supportedDevices, device.getVendorId(), device.getProductId());
                    if (supportedDfuDevice != null) {
                        LogHelper.info("DriverManager", "Found supported DFU USB device VID: %d, PID: %d", device.getVendorId(), device.getProductId());

                        // A device already in DFU mode gets a new DfuDriver, with its DFU id
                        // passed as the product id and no separate DFU id.
                        startDriver(new DfuDriver(), supportedDfuDevice.getDfuProductId(), null, device);
                        break;
                    } else {
                        LogHelper.info("DriverManager", "Discovered Unsupported USB device VID %d, PID %d",
                                device.getVendorId(), device.getProductId());
                    }
                }
            }
        }
    }


    /**
     * With permission granted, it stops polling and records the driver in the session before
     * starting it. Without permission, polling carries on, so a later tick retries. The scan loop
     * has already broken, though, so other devices are not tried on that pass.
     */
    private void startDriver(FirmwareUpdateDriver driver, ProductId productId, ProductId dfuProductId, UsbDevice device) {

        UsbManager usbManager = framework.getUsbManager();
        if (usbManager.hasPermission(device)) {
            LogHelper.info("DriverManager", "Device does have permission");

            stopPolling();
            framework.setDriver(driver);
            driver.start(framework, device, productId, dfuProductId);

        } else {
            if (!framework.isTestMode()) {
                LogHelper.info("DriverManager", "Device does not have permission");
            } else {
                LogHelper.info("DriverManager", "*** TESTING - Running unit tests - so request permission for USB device ***");

                // Request permission
                PendingIntent permissionIntent = PendingIntent.getBroadcast(framework.getContext(), 0, new Intent("com.cyravik.USB_PERMISSION"), 0);
                IntentFilter filter = new IntentFilter("com.cyravik.USB_PERMISSION");
                framework.getContext().registerReceiver(usbReceiver, filter);
                // The result of the request arrives through usbReceiver once the user answers.
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

}
