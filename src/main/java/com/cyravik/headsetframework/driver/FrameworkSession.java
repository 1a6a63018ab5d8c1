/*
 * Mutable holder for the state that framework components share: the two dispatch queues, the
 * Android context, the USB manager, the headset service, the driver manager, the current firmware
 * driver, any pending firmware update, and the test and session flags. Setters assign without
 * checks, so each getter returns null or false until its setter has been called. DriverManager
 * reads the USB manager, context and test flag from here, and writes the current driver.
 */
package com.cyravik.headsetframework.driver;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.cyravik.headsetframework.api.HeadsetService;
import com.cyravik.headsetframework.api.PendingFirmwareUpdate;
import com.cyravik.headsetframework.dispatch.DispatchQueue;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;

public class FrameworkSession {
    private DispatchQueue frameworkThread;
    private DispatchQueue workerThread;
    private Context context;
    private HeadsetService headsetService;
    private UsbManager usbManager;
    private DriverManager driverManager;
    /**
     * At most one driver is held; DriverManager sets it when a device is started and clears it in
     * stopDriver.
     */
    private FirmwareUpdateDriver driver;
    private PendingFirmwareUpdate pendingFirmwareUpdate = null;
    /**
     * In DriverManager, test mode makes a missing USB permission lead to a permission request
     * instead of just a log line.
     */
    private boolean testMode;
    private boolean sessionActive;

    public DispatchQueue getFrameworkThread() {
        return frameworkThread;
    }

    public void setFrameworkThread(DispatchQueue frameworkThread) {
        this.frameworkThread = frameworkThread;
    }

    /**
     * Compares the calling thread with the framework queue's thread and reports a mismatch through
     * LogHelper.fatal. It needs setFrameworkThread to have been called first, since a null queue
     * would throw on getThread.
     */
    public void assertFrameworkThread() {
        if (!Thread.currentThread().equals(frameworkThread.getThread())) {
            LogHelper.fatal("FrameworkSession", "Expected to be on framework thread, currently on %s thread", Thread.currentThread().getName());
        }
    }

    public DispatchQueue getWorkerThread() {
        return workerThread;
    }

    public void setWorkerThread(DispatchQueue workerThread) {
        this.workerThread = workerThread;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public HeadsetService getHeadsetService() {
        return headsetService;
    }

    public void setHeadsetService(HeadsetService service) {
        headsetService = service;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public void setUsbManager(UsbManager manager) {
        usbManager = manager;
    }

    public FirmwareUpdateDriver getDriver() {
        return driver;
    }

    /**
     * Only replaces the reference. Stopping a previous driver is left to the caller, as
     * DriverManager.stopDriver does before passing null.
     */
    public void setDriver(FirmwareUpdateDriver driver) {
        this.driver = driver;
    }

    public DriverManager getDriverManager() {
        return driverManager;
    }

    public void setDriverManager(DriverManager manager) {
        driverManager = manager;
    }

    public PendingFirmwareUpdate getPendingFirmwareUpdate() {
        return pendingFirmwareUpdate;
    }

    public void setPendingFirmwareUpdate(PendingFirmwareUpdate pendingFirmwareUpdate) {
        this.pendingFirmwareUpdate = pendingFirmwareUpdate;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }
}
