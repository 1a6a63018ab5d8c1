/*
 * Brings up a headset that speaks the Gray HVCI protocol over the session transport and exposes it
 * to the framework. start creates the protocol object and builds a HeadsetImpl with device
 * information taken from the protocol and the USB descriptor. It records silicon data in inherited
 * fields, attaches a DFU firmware update feature when SOTP is supported, and then publishes the
 * headset. stop releases the protocol before the superclass stop, and the firmware methods use the
 * inherited DFU file helpers and the protocol's reboot command.
 */
package com.cyravik.headsetframework.driver.gray;

import android.hardware.usb.UsbDevice;

import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.dispatch.EmptyRunnable;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;
import com.cyravik.headsetframework.impl.DeviceInformationImpl;
import com.cyravik.headsetframework.impl.FirmwareUpdateImpl;
import com.cyravik.headsetframework.impl.HeadsetImpl;
import com.cyravik.headsetframework.protocol.HvciGrayProtocol;
import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Driver for the HVCI-Gray protocol.
 */
public class GrayDriver extends FirmwareUpdateDriver {

    private static final String TAG = "DriverGray";

    /**
     * Created in start. stop and rebootForFirmwareUpdate both use it, so they rely on start having
     * run first.
     */
    private HvciGrayProtocol grayProtocol;

    @Override
    public void start(FrameworkSession session, UsbDevice usbDevice, ProductId usbProductId, ProductId frameworkProductId) {
        super.start(session, usbDevice, usbProductId, frameworkProductId);

        /* Initialise HVCI protocol */
        grayProtocol = new HvciGrayProtocol(transport, usbDevice);
        // When initialisation fails, the method returns before any headset is created or
        // published, so the framework never sees this device.
        if (!grayProtocol.initialize()) {
            return; // No point continuing
        }

        /* Create headset */
        headset = new HeadsetImpl(transport, usbProductId, Headset.Mode.NORMAL);

        // The device information is attached to the headset before it is filled in, and the
        // protocol writes firmware versions straight into it.
        DeviceInformationImpl deviceInformation = new DeviceInformationImpl(transport);
        headset.setDeviceInformation(deviceInformation);
        deviceInformation.setProtocolType(grayProtocol.getProtocolName());
        deviceInformation.setProtocolVersion(grayProtocol.getHvciVersion());
        grayProtocol.readFirmwareVersions(deviceInformation);

        // Record details about the model required for firmware upgrade
        deviceInformation.setManufacturerName(usbDevice.getManufacturerName());
        deviceInformation.setModelName(usbDevice.getProductName());
        deviceInformation.setSerialNumber(usbDevice.getSerialNumber());

        // Record device info for firmware upgrade
        sotpSupported = grayProtocol.isTopBitSet();
        // Revision, part number and the SOTP flag set just above are inherited fields read by the
        // firmware upgrade path; the log prints the first two in hex.
        siliconRevision = grayProtocol.getRevision();
        partNumber = grayProtocol.getBuildNumber();
        LogHelper.info(TAG, "Device: Silicon revision 0x%X, Part number 0x%X, SOTP supported %b", siliconRevision, partNumber, sotpSupported);

        // The DFU feature exists only on SOTP-capable devices. Its EmptyRunnable entry in
        // featureRunnables registers it as a feature with no polling work of its own.
        if (sotpSupported) {
            FirmwareUpdateImpl firmwareUpdate = new FirmwareUpdateImpl(transport, "DFU");
            featureRunnables.put(firmwareUpdate, new EmptyRunnable());
            headset.setFirmwareUpdate(firmwareUpdate);
        }

        /* Publish to callbacks */
        transport.getHeadsetService().setHeadset(headset);
    }

    @Override
    public void stop() {
        LogHelper.info(TAG, "Stop");

        // The protocol is released before super.stop runs, which is the reverse of the order used
        // in start.
        grayProtocol.release();

        super.stop();
    }

    /**
     * Opens and parses the file only to check it. Parsed packets are cleared and the file is
     * closed on both the invalid and the valid path, so nothing is left behind for a later update.
     * A file that cannot be opened gives FILE_NOT_FOUND and a parse failure gives
     * FILE_NOT_VALID_FORMAT.
     */
    @Override
    public FirmwareUpdate.Result validateFirmwareFile(String path)
    {
        if (!openFile(path)) {
            LogHelper.error(TAG, "validateFirmwareUpdateFile: Could not open file '%s'", path);
            return FirmwareUpdate.Result.FILE_NOT_FOUND;
        }

        if (!parseDfuFile()) {
            LogHelper.error(TAG, "validateFirmwareUpdateFile: File '%s' is not valid", path);
            dfuPackets.clear();
            closeFile();
            return FirmwareUpdate.Result.FILE_NOT_VALID_FORMAT;
        }

        dfuPackets.clear();
        closeFile();
        return FirmwareUpdate.Result.FILE_VALID;
    }

    /**
     * Succeeds only when the published headset is in NORMAL mode and the protocol accepts the DFU
     * reboot command. Either failure is logged and returns false.
     */
    @Override
    public boolean rebootForFirmwareUpdate() {
        // Check if we have fw-info headset mode
        if (transport.getHeadsetService().getHeadset().getMode() != Headset.Mode.NORMAL) {
            LogHelper.error(TAG, "rebootForFirmwareUpdate: Device is not in NORMAL mode");
            return false;
        }

        // Issue a reboot command
        if (!grayProtocol.rebootToDfu()) {
            LogHelper.error(TAG, "rebootForFirmwareUpdate: Failed to reboot device to DFU mode");
            return false;
        }

        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
