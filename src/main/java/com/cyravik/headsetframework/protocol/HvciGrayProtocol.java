package com.cyravik.headsetframework.protocol;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;
import android.util.Log;

import com.cyravik.headsetframework.api.FirmwareVersion;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.impl.DeviceInformationImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;

/**
 * Talks to the headset over one of two USB paths: a second HID interface (send by control
 * transfer, read from its IN endpoint) or a MEM interface (send and read both by control
 * transfer). Call initialize() before any request; it picks the path.
 */
public class HvciGrayProtocol extends UsbProtocol {

    /**
     * Stays null until initialize() succeeds. sendMessage() and receiveMessage() treat null like a
     * MEM type, so requests sent before then go the MEM way.
     */
    private InterfaceType interfaceType;
    private UsbEndpoint endpoint;
    private UsbInterface usbInterface;
    private int interfaceId;
    /**
     * Used only on the MEM path, as the bRequest of the read and write control transfers.
     */
    private int readRequest;
    private int writeRequest;

    private enum InterfaceType {
        SECOND_HID,
        MEM_UAC1,
        MEM_UAC2,
    }

    /**
     * A 64-byte command report. Byte 0 is the command, byte 1 the sub-command, bytes 2-3 a
     * little-endian argument. The other bytes stay zero, because ByteBuffer.allocate zero-fills.
     */
    private class CommandBuffer {
        private ByteBuffer buffer;

        CommandBuffer() {
            buffer = ByteBuffer.allocate(64);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * These setters use absolute puts and leave the position at 0. This matters because
         * sendMessage() sends the whole backing array.
         */
        void setCommand(byte command) {
            buffer.put(0, command);
        }

        void setSubCommand(byte subcommand) {
            buffer.put(1, subcommand);
        }

        /**
         * Only the low 16 bits are sent. For example, 0x434C becomes byte 2 = 0x4C and byte 3 =
         * 0x43.
         */
        void setArgument(int argument) {
            buffer.put(2, (byte)(argument & 0xff));
            buffer.put(3, (byte)((argument & 0xff00) >> 8));
        }

        ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /**
     * Response layout: status in byte 0, echoed command in byte 1, value in bytes 2-3, count in
     * bytes 4-5, size in bytes 6-7, and data from byte 8. Every byte pair is little-endian.
     */
    private class ResponseBuffer {
        private ByteBuffer buffer;

        ResponseBuffer() {
            buffer = ByteBuffer.allocate(64);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        byte getStatus() {
            return buffer.get(0);
        }

        byte getCommand() {
            return buffer.get(1);
        }

        int getValue() {
            int value = 0;
            value |= buffer.get(2) & 0xff;
            value |= (buffer.get(3) & 0xff) << 8;
            return value;
        }

        int getCount() {
            int count = 0;
            count |= buffer.get(4);
            count |= (buffer.get(5)) << 8;
            return count;
        }

        int getSize() {
            int size = 0;
            size |= buffer.get(6) & 0xff;
            size |= (buffer.get(7) & 0xff) << 8;
            return size;
        }

        /**
         * Data starts at byte 8, so at most 56 bytes fit in the 64-byte buffer. The caller must
         * keep length within buf and within that limit.
         */
        void copyData(byte[] buf, int length) {
            int index = 8;
            for (int i = 0; i < length; i++) {
                buf[i] = buffer.get(index++);
            }
        }

        ByteBuffer getBuffer() {
            return buffer;
        }
    }

    public HvciGrayProtocol(FrameworkSession session, UsbDevice device) {
        super(session, "ProtocolHvciGray", device);
    }

    /**
     * Perform initialization for Control Transport to test device appears on USB bus.
     * If successful, the device connection is opened and the interface is claimed
     * @return true indicating success or false indicating failure
     */
    public boolean initialize() {
        // The connection must be opened first, because claimInterface() and unlockMem() both use
        // connection2.
        if (openConnection() == null) {
            // Device connection failed
            return false;
        }

        // Find the interface - open it if ok
        if (!find2ndHidInterface()) {
            // Could be in MEM
            LogHelper.printInfo(tag, "HVCI interface not found - attempt to find MEM interface");
            // The MEM interface is claimed before unlocking, because the unlock handshake runs on
            // interfaceId.
            if (!findMemInterface() || (!claimInterface(usbInterface))) {
                closeConnection();
                return false;  // Failed to find/attach interface
            }

            // We have attached a MEM interface: if we successfully unlock MEM, then continue
            if (unlockMem()) {
                // Set request values based on which MEM interface is attached
                if (usbInterface.getInterfaceSubclass() == 1) {
                    interfaceType = InterfaceType.MEM_UAC1;
                    readRequest = 133;
                    writeRequest = 5;
                } else {
                    interfaceType = InterfaceType.MEM_UAC2;
                    readRequest = 3;
                    writeRequest = 3;
                }
                return true;
            } else {
                closeConnection();
                return false;
            }
        }

        // Found the 2nd HID interface - claim it
        if (!claimInterface(usbInterface)) {
            closeConnection();
            return false;
        }
        interfaceType = InterfaceType.SECOND_HID;

        return true;
    }

    /**
     * Release this instance by releasing the interface claim and closing the connection
     */
    public void release() {
        // The interface is released before the connection is closed. releaseInterface() does
        // nothing once connection2 is null.
        releaseInterface(usbInterface);
        closeConnection();
    }

    /**
     * Read firmware version(s) from the device
     *
     * @param deviceInformation DeviceInformationImpl object to store the version(s) information
     */
    public void readFirmwareVersions(DeviceInformationImpl deviceInformation) {
        byte[] data = requestData((byte) 7);
        if (data == null) {
            LogHelper.printError(tag, "No firmware version info returned");
            return;
        }

        // Each entry is a little-endian 32-bit word, so 36 to 40 bytes gives 9 or 10 entries. A
        // 38-byte reply gives 9 entries, and its last 2 bytes are ignored. Only a 40-byte reply
        // includes "NVDB CRC".
        final int length = data.length;
        // Each index is 4 bytes
        final int expectedIndices = length / 4;
        if (length < 36 || length > 40) {
            LogHelper.error(tag,
                    "Expected firmware version info of between %d and %d bytes, got %d",
                            36,
                            40, data.length);
            return;
        }

        int offset = 0;
        for (int index = 0; index < expectedIndices; ++index) {
            String table;
            // Example: the bytes 01 00 02 00 give 0x00020001, which is logged as "0x20001".
            int versionInt = data[offset++] & 0xff;
            versionInt |= (data[offset++] & 0xff) << 8;
            versionInt |= (data[offset++] & 0xff) << 16;
            versionInt |= (data[offset++] & 0xff) << 24;

            switch (index) {
                case 0:
                    table = "ROM Version";
                    break;

                case 1:
                    table = "Patch 1 Version";
                    break;

                case 2:
                    table = "Patch 2 Version";
                    break;

                case 3:
                    table = "Pre Patch XML Version";
                    break;

                case 4:
                    table = "Post Patch XML Version";
                    break;

                case 5:
                    table = "Post Init XML Version";
                    break;

                case 6:
                    table = "Misc 1 XML Version";
                    break;

                case 7:
                    table = "Misc 2 XML Version";
                    break;

                case 8:
                    table = "NVDB Version";
                    break;

                case 9:
                    table = "NVDB CRC";
                    break;

                // The length check limits the index to 0..9, so this branch is not reached.
                default:
                    // Defensive, should not happen
                    LogHelper.printError(tag, "Unexpected case");
                    table = null;
                    break;
            }
            if (table != null) {
                String version = String.format("0x%X", versionInt);

                FirmwareVersion firmwareVersion = new FirmwareVersion(table, version);
                deviceInformation.addFirmwareVersion(firmwareVersion);
                LogHelper.info(tag, "%s: %s", table, version);
            }
        }
    }

    /**
     * Read the HVCI version from the device.
     * @return the HVCI version as <major>.<minor>.
     */
    public String getHvciVersion() {
        // The version is built from two response bytes: byte 3 is the major part and byte 2 the
        // minor part. Each part shows as a single digit only for values 0-9. For example, byte 3 =
        // 1 and byte 2 = 4 give "1.4".
        final char[] version_chars = new char[3];

        LogHelper.printInfo(tag, "getHvciVersion");
        ResponseBuffer response = new ResponseBuffer();
        CommandBuffer command = new CommandBuffer();

        command.setCommand((byte) 1);
        command.setSubCommand((byte) 0);

        ByteBuffer cmd = command.getBuffer();
        // HID SET_REPORT, output report 1
        if (sendMessage(33, 9,
                513, cmd, cmd.capacity()) < 0) {
            Log.e(tag, "getHvciVersion: failed to send packet");
            return null;
        }

        // 64 fits in a byte, which is why the cast keeps the full report length.
        if (receiveMessage(response.getBuffer(),(byte)64) < 0) {
            Log.e(tag, "getHvciVersion: failed to receive packet");
            return null;
        }

        // A status of 2 is the only one accepted. The echoed command must be sub-command 0.
        if ((response.getStatus() != 2) || (response.getCommand() != 0)) {
            return null;
        }

        ByteBuffer response_buffer = response.getBuffer();
        version_chars[0] = (char)(response_buffer.get(3) + '0');
        version_chars[1] = '.';
        version_chars[2] = (char)(response_buffer.get(2) + '0');

        return new String(version_chars);
    }


   /**
   * Get a device information item for the given sub-command
   * @return the information as a byte array
   */
    public byte[] getDeviceInfo(byte subCommand) {
        LogHelper.printInfo(tag, "getDeviceInfo for " + subCommand);

        // Only these sub-commands are accepted; any other value returns null without touching the
        // device.
        if ((subCommand != 3) &&
                (subCommand != 4) &&
                (subCommand != 5) &&
                (subCommand != 7)) {

            return null;
        }

        ResponseBuffer response = new ResponseBuffer();
        CommandBuffer command = new CommandBuffer();

        command.setCommand((byte) 1);
        command.setSubCommand(subCommand);

        ByteBuffer cmd = command.getBuffer();
        // This is the same HID SET_REPORT as in getHvciVersion(): request type 0x21 (class,
        // interface, host to device), output report 1.
        if (sendMessage(33, 9,
                513, cmd, cmd.capacity()) < 0) {
            return null;
        }

        if (receiveMessage(response.getBuffer(),(byte)64) < 0) {
            return null;
        }

        if ((response.getStatus() != 2) || (response.getCommand() != subCommand)) {
            return null;
        }

        // Exactly one item is expected per reply.
        if (response.getCount() != 1) {
            return null;
        }

        byte uid[] = null;
        int byteCount = response.getSize();

        // Sub-commands 3, 4 and 5 must return a 4-byte word and sub-command 7 must return 32
        // bytes. Any other size is rejected as null.
        switch (subCommand) {
            case 3:
            case 4:
            case 5:
                if (byteCount != 4) {
                    return null;
                }
                break;
            case 7:
                if (byteCount != 32) {
                    return null;
                }
                break;
        }

        LogHelper.printInfo(tag, "getDeviceInfo: size = " + byteCount);
        uid = new byte[byteCount];

        response.copyData(uid, byteCount);

        return uid;
    }

    /**
     * Inspect the device information for sub-command 4 to determine if its top bit is set.
     *
     * @return true if the top bit is set, else false.
     */
    public boolean isTopBitSet() {
        boolean topBitSet = false;

        byte[] patchBytes = getDeviceInfo((byte) 4);

        if (patchBytes != null) {
            int patch = patchBytes[0] & 0xff;
            patch |= (patchBytes[1] & 0xff) << 8;
            patch |= (patchBytes[2] & 0xff) << 16;
            patch |= (patchBytes[3] & 0xff) << 24;

            // This tests bit 31 of the little-endian word returned for sub-command 4. If the read
            // fails, the result is false.
            long patchValue = ((0x80000000L & patch) >> 31);
            if (patchValue == 1) {
                topBitSet = true;
            }
        }
        return topBitSet;
    }

    /**
     * Extract the 4-bit revision value from the patch information obtained from the device
     *
     * @return revision in the range [0..15]
     */
    public int getRevision() {
        // Example: the word 0x00012345 gives revision 5 and build number 0x01234.
        return readDeviceInfoWord() & 0xf;
    }

    /**
     * Extract the 20-bit build number from the patch information obtained from the device
     *
     * @return build number in the range [0..0xfffff]
     */
    public int getBuildNumber() {
        return (readDeviceInfoWord() >> 4) & 0x000fffff;
    }

    /**
     * Helper method for reading device info word
     * @return int containing read information
     */
    private int readDeviceInfoWord() {
        byte[] data = getDeviceInfo((byte) 3);
        if (data == null) {
            return 0;
        }
        int info = data[0] & 0xff;
        info |= (data[1] & 0xff) << 8;
        info |= (data[2] & 0xff) << 16;
        info |= (data[3] & 0xff) << 24;
        return info;
    }

    /**
     * Request data from the device
     *
     * @param request Command ID for raw data received
     * @return Bytes containing the raw data response
     */
    public byte[] requestData(byte request) {
        LogHelper.printInfo(tag, "Request data - command " + request);

        // Requests 45 and 7 have no size check below. Their size comes from the device, and
        // copyData() can read at most 56 bytes.
        if ((request != 3) &&
                (request != 4) &&
                (request != 5) &&
                (request != 45) &&
                (request != 7)) {

            return null;
        }

        ResponseBuffer response = new ResponseBuffer();
        CommandBuffer command = new CommandBuffer();

        command.setCommand((byte) 1);
        command.setSubCommand(request);

        ByteBuffer cmd = command.getBuffer();
        if (sendMessage(33, 9, 513, cmd,
                        cmd.capacity()) < 0) {
            return null;
        }

        if (receiveMessage(response.getBuffer(),(byte)64) < 0) {
            return null;
        }

        if ((response.getStatus() != 2) || (response.getCommand() != request)) {
            return null;
        }

        if (response.getCount() != 1) {
            return null;
        }

        byte data[];
        int byteCount = response.getSize();

        switch (request) {
            case 3:
            case 4:
            case 5:
                if (byteCount != 4) {
                    return null;
                }
                break;
        }

        LogHelper.printInfo(tag, "Requested data returned of size " + byteCount);
        data = new byte[byteCount];
        response.copyData(data, byteCount);

        return data;
    }

    /**
     * Get the HVCI to boot to the DFU bootloader
     * @return true on success else false
     */
    public boolean rebootToDfu() {
        boolean result = false;

        LogHelper.printInfo(tag, "performRebootToDfuMode");
        ResponseBuffer response = new ResponseBuffer();
        CommandBuffer command = new CommandBuffer();

        command.setCommand((byte) 1);
        command.setSubCommand((byte) 2);
        // The device must echo this argument in the response value. Any other value counts as a
        // failure.
        command.setArgument(0x434C);

        ByteBuffer cmd = command.getBuffer();
        if (sendMessage(33, 9, 513, cmd,
                cmd.capacity()) >= 0) {
            if (receiveMessage(response.getBuffer(),(byte)64) >= 0) {

                if ((response.getStatus() == 2)
                        && (response.getCommand() == 2)) {

                    if (response.getCount() == 1) {
                        int resp = response.getValue();
                        if (resp == 0x434C) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Find the second HID interface on the device.
     */
    private boolean find2ndHidInterface() {
        LogHelper.printInfo(tag, "get2ndHIDInterface");
        boolean firstFound = false;

        for (int i = 0; i < device.getInterfaceCount(); ++i) {
            final UsbInterface iface = device.getInterface(i);
            if ((UsbConstants.USB_CLASS_HID == iface.getInterfaceClass())
                    && iface.getInterfaceSubclass() == 0) {

                if (!firstFound) {
                    // We found the first, wait to find a second
                    firstFound = true;
                } else {
                    // This could be the 2nd HID, but check it only has 1 end point...
                    if (hasSingleEndpoint(iface)) {
                        // And that we can find the correct type
                        endpoint = findEndpoint(
                                iface, UsbConstants.USB_DIR_IN);

                        if (endpoint != null) {
                            interfaceId = iface.getId();
                            LogHelper.info(tag, "getInterface: Found 2nd HID Interface, index %d", interfaceId);
                            usbInterface = iface;
                            return true;  // Success!
                        } else {
                            LogHelper.printInfo(tag, "getInterface: No 2nd HID interface");
                            return false;
                        }
                    }
                }
            }
        }

        LogHelper.printInfo(tag, "getInterface: No interface found");
        return false;
    }

    /**
     * Return endpoint for a given direction.
     *
     * @param usbIface  the USB interface
     * @param direction the direction of the required endpoint
     * @return USB endpoint matching the specified criteria
     */
    private UsbEndpoint findEndpoint(UsbInterface usbIface, int direction) {
        LogHelper.printInfo(tag, "getEP: dir = " + direction);
        if (usbIface != null) {
            for (int j = 0; j < usbIface.getEndpointCount(); ++j) {
                final UsbEndpoint ep = usbIface.getEndpoint(j);
                if (ep.getDirection() == direction) {
                    return ep;
                }
            }
            LogHelper.printInfo(tag, "getEP: No matching EP found");
            return null;
        }

        // Interface does not exist
        LogHelper.printInfo(tag, "getEP: No interface");
        return null;
    }

    /**
     * Get MEM interface
     */
    private boolean findMemInterface() {
        // Attempt to see if we are in MEM
        LogHelper.printInfo(tag, "getMemInterface");
        if (device.getInterfaceCount() > 0) {  // The first interface is taken as the MEM interface
            final UsbInterface iface = device.getInterface(0);
            LogHelper.info(tag, "Found Mem Interface class %d subclass %d",
                    iface.getInterfaceClass(), iface.getInterfaceSubclass());

            interfaceId = iface.getId();
            usbInterface = iface;

            return true;
        }
        return false;
    }

    /**
     * Code required to unlock MEM interface.
     * @return true indicates success, false indicates failure.
     */
    private boolean unlockMem() {
        byte[] buffer = new byte[8];

        int result = connection2.controlTransfer(161, 133,
                18756, interfaceId, buffer, 0, buffer.length, 5000);
        if (result < 0) {
            LogHelper.printError(tag, "Failed to read mem identity");
            return false;
        }

        // Words are assembled big-endian here, unlike the little-endian response fields.
        int u1 = buffer[0] << 24 | buffer[1] << 16 | buffer[2] << 8 | buffer[3];
        int u2 = buffer[4] << 24 | buffer[5] << 16 | buffer[6] << 8 | buffer[7];

        if ((u1 == 0x454A5654) && (u2 == 0x444D4447)) {
            // The same buffer is reused as the payload for the unlock write.
            buffer[0] = 'H';
            buffer[1] = 'M';
            buffer[2] = 'E';
            buffer[3] = 'M';
            buffer[4] = 'U';
            buffer[5] = 'N';
            buffer[6] = 'L';
            buffer[7] = 'K';

            result = connection2.controlTransfer(33, 5,
                    21836, interfaceId, buffer, 0, buffer.length, 5000);
            if (result < 0) {
                LogHelper.printError(tag, "Failed to send unlock");
                return false;
            }

            result = connection2.controlTransfer(161, 133,
                    21836, interfaceId, buffer, 0, buffer.length, 5000);
            if (result < 0) {
                LogHelper.printError(tag, "Failed to read unlock response");
                return false;
            }

            u1 = buffer[0] << 24 | buffer[1] << 16 | buffer[2] << 8 | buffer[3];
            u2 = buffer[4] << 24 | buffer[5] << 16 | buffer[6] << 8 | buffer[7];

            if ((u1 == 0x484D454D) && (u2 == 0x554E4C4B)) {
                return true;
            } else {
                LogHelper.printError(tag, "Unlock was not successful");
                return false;
            }
        } else {
            LogHelper.printError(tag, "MEM identity not correct");
            return false;
        }
    }

    /**
     * Helper method to determine if interface has one endpoint or not
     * @param iface - UsbInterface instance to be checked
     * @return true if interface has one endpoint else false
     */
    private boolean hasSingleEndpoint(UsbInterface iface) {
        return (iface != null) && (iface.getEndpointCount() == 1);
    }

    /**
     * Route call to control transfer for either MEM or 2nd HID interface correctly
     * @param requestType - Type specifying device send to device (for a 2nd HID interface)
     * @param request - Request to send to device (replaced for a MEM interface)
     * @param value - Value sent with the request (replaced for a MEM interface)
     * @param byteBuffer - Buffer containing the payload to be sent
     * @param size - Size of the payload contained in the buffer
     */
    private int sendMessage(int requestType, int request, int value,
                            ByteBuffer byteBuffer, int size) {

        // For MEM, the request and value are replaced, but the request type and the interface
        // index are kept.
        if (interfaceType != InterfaceType.SECOND_HID) {
            request = writeRequest;
            value = 18499;
        }
        // The whole backing array is sent from offset 0, so the buffer position is ignored.
        return connection2.controlTransfer(requestType, request, value,
                interfaceId, (byteBuffer != null) ? byteBuffer.array() : null, 0,
                size, 5000);
    }

    /**
     * Route to USB request queue for 2nd HID endpoint or control receive for a MEM interface
     * @param buffer - Byte buffer to be filled with response data
     * @param length - Length of the response being received
     */
    private int receiveMessage(ByteBuffer buffer, byte length) {
        // The MEM path returns the control-transfer byte count. The HID path returns 0 on success
        // and -1 on failure.
        if (interfaceType != InterfaceType.SECOND_HID) {
            // MEM interface - read the response with a control transfer
            LogHelper.printInfo(tag, "receiveMessage over MEM");
            return connection2.controlTransfer(161, readRequest,
                    18499, interfaceId,
                    buffer.array(), 0, length, 5000);
        }

        LogHelper.printInfo(tag, "receiveMessage");
        // The budget only counts retries, at 100 ms each, so there are at most 11 attempts. Each
        // wait for a request ends after 1 sec.
        int timeout = 1000;  // 1 sec to retry

        if ((connection2 != null) && (endpoint != null)) {
            UsbRequest usbRequest = new UsbRequest();
            usbRequest.initialize(connection2, endpoint);
            while (timeout >= 0) {
                if (!usbRequest.queue(buffer, length)) {
                    LogHelper.printInfo(tag, "receiveMessage: could not queue request");
                    usbRequest.close();
                    return -1;
                }

                UsbRequest completed;
                try {
                    completed = connection2.requestWait(1000);
                } catch (TimeoutException e) {
                    LogHelper.printInfo(tag, "receiveMessage: Timeout");
                    usbRequest.cancel();
                    usbRequest.close();
                    return -1;
                }
                if (completed == usbRequest) {
                    if (usbRequest.getEndpoint() != endpoint) {
                        // Report not from the correct endpoint and retry
                        LogHelper.printInfo(tag, "receiveMessage: Not our EP, retrying");
                        SystemClock.sleep(100);
                        timeout -= 100;
                        continue;
                    }

                    // Got our request
                    StringBuilder bufferContents = new StringBuilder();
                    LogHelper.printInfo(tag, "receiveMessage: buffer contents");
                    for (int i = 0; i < length; ++i) {
                        bufferContents.append(Integer.toHexString((buffer.get(i) & 0xff)));
                        bufferContents.append(" ");
                    }
                    LogHelper.printInfo(tag, bufferContents.toString());
                    usbRequest.close();
                    return 0;
                } else {
                    // Another request completed, try again
                    LogHelper.printInfo(tag, "receiveMessage: retrying");
                    SystemClock.sleep(100);
                    timeout -= 100;
                }
            }
            LogHelper.printInfo(tag, "receiveMessage: Timeout");
            usbRequest.close();
        } else {
            LogHelper.printInfo(tag, "receiveMessage: No connection or EP");
        }

        return -1;
    }

    public String getProtocolName() {
        return "HVCI";
    }

}
