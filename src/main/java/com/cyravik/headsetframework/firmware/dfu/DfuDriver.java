/*
 * Drives a device that is already in firmware-update mode through a DFU protocol object. start
 * opens the protocol, builds a headset in FIRMWARE_UPDATE mode and reads a device ID reply to fill
 * the inherited silicon revision, part number and SOTP flag, then publishes the headset.
 * startFirmwareUpdate compares those three values with the caller's requirements and parses the
 * file into dfuPackets with the inherited parser. It then hands off to a background queue that
 * erases flash when SOTP is set and downloads each packet in order. Progress and completion are
 * posted back to the framework thread through the base class, which calls the listener stored
 * here.
 */
package com.cyravik.headsetframework.firmware.dfu;

import android.hardware.usb.UsbDevice;

import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.dispatch.DispatchQueue;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;
import com.cyravik.headsetframework.impl.FirmwareUpdateImpl;
import com.cyravik.headsetframework.impl.HeadsetImpl;
import com.cyravik.headsetframework.protocol.DfuProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Driver implementation of the firmware update protocol
 */

public class DfuDriver extends FirmwareUpdateDriver {
    /**
     * Created anew on each start. Every command and data transfer in this class goes through it,
     * so start must run before any other method here.
     */
    private DfuProtocol dfuTransport;

    /**
     * Starts the driver for the given USB device and reads the device ID.
     * @param transport Interface with the framework core
     * @param usbDevice Descriptor of the USB device
     * @param productId Current product ID
     * @param secondaryProductId Secondary product ID
     */
    @Override
    public void start(FrameworkSession transport, UsbDevice usbDevice, ProductId productId,
                      ProductId secondaryProductId) {
        // The base start records the transport, device and product IDs and marks the driver
        // started. It runs first because the code below reads these.
        super.start(transport, usbDevice, productId, secondaryProductId);

        dfuTransport = new DfuProtocol(transport, usbDevice);

        // If the device cannot be opened, start returns with no headset built. The device fields
        // keep whatever values they already held, which on a fresh driver are -1 and false.
        if (!dfuTransport.open()) return;

        headset = new HeadsetImpl(transport, productId, Headset.Mode.FIRMWARE_UPDATE);
        FirmwareUpdateImpl firmwareUpdate = new FirmwareUpdateImpl(transport, "DFU");
        headset.setFirmwareUpdate(firmwareUpdate);

        // On a failed read the headset has been built but is never handed to the headset service.
        ByteBuffer rdidBuff = readDeviceId();
        if (rdidBuff == null) {
            LogHelper.printError("DriverDfu", "Could not read device ID");
            return;
        }

        // The word at byte 4 is read little-endian, as set in readDeviceId. Bits 0-3 give the
        // silicon revision and bits 4-23 give the part number, so 0x00012343 yields revision 0x3
        // and part number 0x1234. Bit 31 of the word at byte 8 alone sets sotpSupported.
        int temp = rdidBuff.getInt(4);
        siliconRevision = temp & 0xf;
        partNumber = (temp >> 4) & 0xFFFFF;
        sotpSupported = (rdidBuff.getInt(8) & (1 << 31)) != 0;

        LogHelper.info("DriverDfu", "Device: Silicon revision 0x%X, Part number 0x%X, SOTP supported %b",
                siliconRevision, partNumber, sotpSupported);

        // Reached only when the device ID was read, so the revision, part number and SOTP fields
        // are filled before the headset is published.
        transport.getHeadsetService().setHeadset(headset);
    }

    /**
     * Check whether the firmware update file format is valid.
     *
     * @param  filePath  The path to a valid firmware update file.
     * @return  The {@link FirmwareUpdate.Result} value FILE_VALID if the file seems valid;
     *          otherwise FILE_NOT_VALID_FORMAT if the file seems the wrong format to be
     *          a firmware file, or FILE_NOT_FOUND if the given path cannot be opened.
     */
    @Override
    public FirmwareUpdate.Result validateFirmwareFile(String filePath) {
        // A path that cannot be opened is reported as FILE_NOT_FOUND, which is kept distinct from
        // a file that opens but fails parsing.
        if (!openFile(filePath)) {
            LogHelper.error("DriverDfu", "validateFirmwareUpdateFile: Could not open file '%s'", filePath);
            return FirmwareUpdate.Result.FILE_NOT_FOUND;
        }

        // Both the failure path and the success path clear the packets and close the stream. A
        // check therefore leaves no file open and no packets queued for a later update.
        if (!parseDfuFile()) {
            LogHelper.error("DriverDfu", "validateFirmwareUpdateFile: File '%s' is not valid", filePath);
            dfuPackets.clear();
            closeFile();
            return FirmwareUpdate.Result.FILE_NOT_VALID_FORMAT;
        }

        dfuPackets.clear();
        closeFile();
        return FirmwareUpdate.Result.FILE_VALID;
    }

    /**
     * Returns true for this driver regardless of whether start managed to open the device.
     */
    @Override
    public boolean isReady() { return true; }

    /**
     * Restart the device in its normal mode
     */
    @Override
    public boolean isAvailable() {
        // The reset is sent only to a headset in FIRMWARE_UPDATE mode. The result is true just
        // when the DFU protocol accepts resetDfuState.
        if (transport.getHeadsetService().getHeadset().getMode() != Headset.Mode.FIRMWARE_UPDATE) {
            LogHelper.printError("DriverDfu", "rebootInNormalMode: Device is not in FIRMWARE_UPDATE mode");
            return false;
        }

        if (!dfuTransport.resetDfuState()) {
            LogHelper.printError("DriverDfu", "rebootForFirmwareUpdate: Failed to reboot device to Normal mode");
            return false;
        }

        return true;
    }

    /*
     * Checks the device's silicon revision, part number and SOTP support against the expected
     * values and validates the file, then flashes it on a background queue. Any failure is
     * reported to the listener with a {@code false} status.
     *
     * @param path Local path to updater file
     * @param listener Upload progress callback
     * @param sRev Silicon revision required for update
     * @param partNumber Part number required for update
     * @param optionalFeatures Whether SOTP support is required for update
     */
    @Override
    public void startFirmwareUpdate(String path, UpdateListener listener, int sRev, int partNumber,
                                    boolean optionalFeatures) {
        LogHelper.info("DriverDfu", "Start firmware update with file: %s", path);
        // Stored before any check, so the base class's progress and completion posts made from the
        // background queue reach this listener.
        this.listener = listener;

        // Each check below reports failure straight to the listener on the calling thread and
        // returns before any file is opened.
        if (transport.getHeadsetService().getHeadset().getMode() != Headset.Mode.FIRMWARE_UPDATE) {
            LogHelper.printError("DriverDfu", "startFirmwareUpdate: Device is not in DFU mode");
            listener.didCompleteFirmwareUpdate(this, false);
            return;
        }

        if (siliconRevision != sRev) {
            LogHelper.error("DriverDfu", "startFirmwareUpdate: Expected silicon revision 0x%X, got 0x%X", sRev,
                    siliconRevision);
            listener.didCompleteFirmwareUpdate(this, false);
            return;
        }

        if (partNumber != this.partNumber) {
            LogHelper.error("DriverDfu", "startFirmwareUpdate: Expected part number 0x%X, got 0x%X", partNumber,
                    this.partNumber);
            listener.didCompleteFirmwareUpdate(this, false);
            return;
        }

        // SOTP support must match exactly: a device with SOTP is rejected when the caller passes
        // false, and a device without it is rejected when the caller passes true.
        if (sotpSupported != optionalFeatures) {
            LogHelper.error("DriverDfu", "startFirmwareUpdate: Expected SOTP %b, got %b", optionalFeatures,
                    sotpSupported);
            listener.didCompleteFirmwareUpdate(this, false);
            return;
        }

        if (!openFile(path)) {
            LogHelper.error("DriverDfu", "startFirmwareUpdate: Failed to open file '%s'", path);
            listener.didCompleteFirmwareUpdate(this, false);
            return;
        }

        // After a successful parse, dfuPackets holds one buffer per record and the stream stays
        // open. On failure the partial packet list is dropped and the file is closed.
        if (!parseDfuFile()) {
            LogHelper.error("DriverDfu", "startFirmwareUpdate: File '%s' is not valid", path);
            dfuPackets.clear();
            closeFile();
            listener.didCompleteFirmwareUpdate(this, false);
            return;
        }

        // The flag passed on equals the sotpSupported field, because the check above rejected any
        // mismatch.
        runFirmwareUpdate(optionalFeatures);
    }

    protected void runFirmwareUpdate(boolean sotpSupported) {
        // A new queue is made for each update, so flashing runs off the calling thread and
        // startFirmwareUpdate returns before any packet is sent.
        DispatchQueue queue = new DispatchQueue("firmwareUpdateQueue");
        queue.post(() -> flashPackets(sotpSupported));
    }

    private void flashPackets(boolean sotpSupported) {
        // Progress counts steps: one initial 0% report, one step for the erase when SOTP is set,
        // and one step per packet. With 4 packets and no SOTP the reports are 0, 25, 50, 75 and
        // 100. With SOTP, totalPackets becomes 5 and the reports are 0, 20, 40, 60, 80 and 100.
        completedPackets = 0;
        totalPackets = dfuPackets.size();

        reportProgress();

        if (sotpSupported) {
            // The erase is added as one more step after the 0% report, so the last packet's report
            // still reaches 100.
            totalPackets += 1;
            if (!eraseFlash()) {
                LogHelper.printError("DriverDfu", "Erase failed");
                postComplete(false);
                return;
            }
            reportProgress();
        }

        int packetCount = 0;
        // Packets go out in file order. The first failed download posts failure and stops the
        // loop, so later packets are never sent.
        for (ByteBuffer dfuPck : dfuPackets) {
            packetCount++;
            LogHelper.info("DriverDfu", "Sending packet %d", packetCount);
            // Each buffer was filled by relative put calls, so its capacity, not its remaining
            // bytes, gives the full record length of header plus data words.
            if (!dfuTransport.downloadData(dfuPck, dfuPck.capacity())) {
                LogHelper.printError("DriverDfu", "dfuCommandDnload failed");
                postComplete(false);
                return;
            }

            reportProgress();
        }

        LogHelper.printInfo("DriverDfu", "Firmware update complete");
        postComplete(true);
    }

    private ByteBuffer readDeviceId() {
        LogHelper.printInfo("DriverDfu", "Send RDID");
        // The request is 8 bytes: four command bytes, then four zero bytes. The zeros are written
        // with absolute puts, which leave the position at 4, but the whole capacity is sent.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'D');
        buf.put((byte) 'I');
        buf.put((byte) 'D');
        buf.put((byte) 'R');
        for (int i = 0; i < 4; i++) {
            int offset = buf.position() + i;
            buf.put(offset, (byte)0);
        }

        if (!dfuTransport.downloadData(buf, buf.capacity())) {
            LogHelper.printError("DriverDfu", "RDID write failed");
            return null;
        }

        // The reply must begin with the expected response word, read little-endian. The buffer is
        // returned with that byte order still set, and start relies on that order when it reads
        // bytes 4 and 8.
        ByteBuffer wordBuff = dfuTransport.upload(5000);
        if (wordBuff == null) {
            LogHelper.printError("DriverDfu", "RDID read failed");
            return null;
        }

        wordBuff.order(ByteOrder.LITTLE_ENDIAN);
        int word = wordBuff.getInt(0);
        if (word != 0x72646964) {
            LogHelper.error("DriverDfu", "RDID returned invalid response word 0x%X", word);
            return null;
        }

        return wordBuff;
    }

    private boolean eraseFlash() {
        LogHelper.printInfo("DriverDfu", "Erasing flash");
        // Uses the same 8-byte request shape as readDeviceId, with a different command. It passes
        // a longer wait argument to upload for the reply (30000 against 5000).
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'E');
        buf.put((byte) 'S');
        buf.put((byte) 'R');
        buf.put((byte) 'E');
        for (int i = 0; i < 4; i++) {
            int offset = buf.position() + i;
            buf.put(offset, (byte)0);
        }

        if (!dfuTransport.downloadData(buf, buf.capacity())) {
            LogHelper.printError("DriverDfu", "Erase send failed");
            return false;
        }

        ByteBuffer wordBuff = dfuTransport.upload(30000);
        if (wordBuff == null) {
            LogHelper.printError("DriverDfu", "Erase read failed");
            return false;
        }

        wordBuff.order(ByteOrder.LITTLE_ENDIAN);
        int word = wordBuff.getInt(0);
        // Any other response word fails the erase, which makes flashPackets post failure before
        // any packet is sent.
        if (word != 0x65727365) {
            LogHelper.error("DriverDfu", "Erase returned invalid response word 0x%X", word);
            return false;
        }

        return true;
    }
}
