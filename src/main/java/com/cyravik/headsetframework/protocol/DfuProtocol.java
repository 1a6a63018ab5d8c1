/*
 * Drives a firmware download over USB control transfers to the interface with class 254 and
 * subclass 1. open() must succeed first, because it sets interfaceId, the index sent with every
 * request. downloadData splits an image into blocks of at most 4096 bytes. downloadBlock sends
 * each block and then a zero-length download. Between these steps, waitForState polls the status
 * reply held in the shared statusBuffer.
 */
package com.cyravik.headsetframework.protocol;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;
import android.util.Log;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.nio.ByteBuffer;

/*
 * Handles the device firmware upgrade protocol.
 */
public class DfuProtocol extends UsbProtocol {

    /**
     * Set by findDfuInterface, so it holds a real value only after open() succeeds.
     */
    private int interfaceId;
    private UsbInterface dfuInterface;
    private UsbEndpoint dfuEndpoint;

    private ByteBuffer statusBuffer = ByteBuffer.allocate(6);
    /**
     * upload returns this object itself, so each call overwrites data that an earlier caller may
     * still hold.
     */
    private ByteBuffer dataBuffer = ByteBuffer.allocate(2 * 2048);

    public DfuProtocol(final FrameworkSession connection, final UsbDevice device) {
        super(connection, "ProtocolDfu", device);
    }

    /**
     * The connection must be open before interfaces can be searched, and the interface must be
     * found before it can be claimed. A failure after opening closes the connection again before
     * returning false.
     */
    public boolean open() {
        if (openConnection() == null) {
            return false;
        }

        if (!findDfuInterface()) {
            closeConnection();
            return false;
        }

        if (!claimInterface(dfuInterface)) {
            closeConnection();
            return false;
        }

        return true;
    }

    /**
     * Reads from the argument's backing array at index bytesCopied and ignores its position, so
     * bytesToSend must not exceed that array's length. For 10000 bytes the blocks are 4096, 4096
     * and 1808, and any failed block stops the loop. With 0 bytes the do-while still sends one
     * empty block.
     */
    public boolean downloadData(final ByteBuffer dataBuffer, final int bytesToSend) {
        int bytesToCopy;
        int remaining;
        int bytesCopied;
        boolean ok = true;

        LogHelper.printInfo(tag, "DfuCommandDnload: size = " + bytesToSend + " bytes");

        remaining = bytesToSend;
        bytesCopied = 0;

        // create a temporary bytebuffer to hold one block
        ByteBuffer blockBuffer = ByteBuffer.allocate(2048 * 2);

        // Must stay within blockBuffer's 4096-byte capacity, or put throws an overflow exception.
        final int dfuBlockSize = 4096;

        do {
            LogHelper.printInfo(tag, "DfuCommandDnload: remaining = " + remaining + " bytes");

            bytesToCopy = Math.min(remaining, dfuBlockSize);

            LogHelper.printInfo(tag, "DfuCommandDnload: copy size = " + bytesToCopy + " bytes");

            // put advances the position. The rewind after a successful block makes the next block
            // land at index 0 again, which is where sendControl reads from.
            blockBuffer.put(dataBuffer.array(), bytesCopied, bytesToCopy);

            if (downloadBlock(blockBuffer, bytesToCopy)) {
                blockBuffer.rewind();
                bytesCopied += bytesToCopy;
                remaining -= bytesToCopy;

                LogHelper.printInfo(tag, "DfuCommandDnload: bytes send = " + bytesCopied + " bytes");
            } else {
                LogHelper.printError(tag, "DfuCommandDnload: failed");
                ok = false;
                break;
            }

        } while (bytesCopied < bytesToSend);

        return ok;
    }

    public boolean resetDfuState() {
        return sendControl(0x21, 7, null, 0, 5000) >= 0;
    }

    /**
     * clear resets position and limit but not the contents. The reply fills the backing array and
     * is read back with absolute gets. A null return means the transfer failed.
     */
    public ByteBuffer getStatus(final ByteBuffer statusBuffer) {
        LogHelper.printInfo(tag, "DfuCommandGetStatus");

        statusBuffer.clear();
        int ok = sendControl(0xa1, 3, statusBuffer, statusBuffer.capacity(), 5000);

        if (ok < 0) {
            Log.e(tag, "DfuCommandGetStatus: error");
            return null;
        }

        return statusBuffer;

    }

    /**
     * Selector 127 reads byte 0, selector 126 reads byte 4, and any other selector gives -1.
     */
    private int getStatusByte(final ByteBuffer statusBuffer, final int field) {
        switch (field) {
            case 127:
                return statusBuffer.get(0);
            case 126:
                return statusBuffer.get(4);
        }
        return -1;
    }

    /**
     * A block counts as delivered only once the device reaches state 5 after the data and then
     * state 2 after the zero-length download.
     */
    private boolean downloadBlock(final ByteBuffer dataBuffer, final int size) {
        LogHelper.printInfo(tag, "DFU_DNLOAD: one block");
        if (sendControl(0x21, 1, dataBuffer, size, 5000) < 0) {
            Log.e(tag, "DFU_DNLOAD: packet send error");
            return false;
        }

        if (!waitForState(5)) {
            return false;
        }

        LogHelper.printInfo(tag, "DFU_DNLOAD: null block");
        if (sendControl(0x21, 1, null, 0, 5000) < 0) {
            Log.e(tag, "DFU_DNLOAD: null packet send error");
            return false;
        }
        if (!waitForState(2)) {
            return false;
        }

        return true;
    }

    public ByteBuffer upload(final int timeout) {
        LogHelper.printInfo(tag, "DFU_UPLOAD");
        if (sendControl(0xa1, 2, dataBuffer, dataBuffer.capacity(), timeout) < 0) {
            Log.e(tag, "DFU_UPLOAD: packet send error");
            return null;
        }

        if (!waitForState(2)) {
            return null;
        }

        return dataBuffer;

    }

    /**
     * Polls every 10 ms for up to 2000 ms, until byte 0 is 0 and byte 4 equals state. A failed
     * status request ends the wait at once. An interrupt only shortens one sleep; polling then
     * continues.
     */
    private boolean waitForState(final int state) {
        final int timeout = 2000;
        final int pollPeriod = 10;

        LogHelper.info(tag, "Wait for DFU state %d", state);

        final long startTimeMs = SystemClock.elapsedRealtime();

        while ((SystemClock.elapsedRealtime() - startTimeMs) < timeout) {
            ByteBuffer status = getStatus(statusBuffer);
            if (status == null) {
                LogHelper.error(tag, "Got a null return while waiting for change to state %d", state);
                return false;
            }

            if (getStatusByte(status, 127) != 0 || getStatusByte(status, 126) != state) {
                try {
                    Thread.sleep(pollPeriod);
                } catch (InterruptedException e) {
                    Log.e(tag, "Failed to interrupt thread");
                }
            } else {
                // got the state we really wanted
                return true;
            }
        }

        LogHelper.error(tag, "Timed out waiting for DFU to change to state %d", state);

        // just reaching here means we've timed out
        return false;
    }

    /**
     * The value field is 0 and the data starts at offset 0 of the backing array. A null buffer
     * sends no data, so callers pair it with length 0. A negative result means failure.
     */
    private int sendControl(final int request_type, final int request, final ByteBuffer data, final int bytesToSend, final int timeout) {
        byte[] dataArr = null;

        if (data != null) {
            dataArr = data.array();
        }

        return connection2.controlTransfer(
                request_type,
                request, 0, interfaceId, dataArr, 0, bytesToSend, timeout);
    }

    /**
     * Takes the first interface with class 254 and subclass 1 and does not check its endpoints.
     */
    private boolean findDfuInterface() {
        LogHelper.printInfo(tag, "getDfuInterface");

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface uiface = device.getInterface(i);
            if (254 == uiface.getInterfaceClass()
                    && 0x01 == uiface.getInterfaceSubclass()) {
                LogHelper.printInfo(tag, "getDfuInterface: Found DFU interface");

                interfaceId = uiface.getId();
                dfuEndpoint = null;
                dfuInterface = uiface;
                return true;
            }
        }

        LogHelper.printInfo(tag, "getDfuInterface: No interface found");
        return false;
    }
}
