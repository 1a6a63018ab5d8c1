/*
 * Exchanges raw HID reports with a device. open() finds an interface of class 3, subclass 0 with
 * exactly two endpoints, keeps its first OUT and first IN endpoint, and claims it. sendMessage
 * writes a report with a bulk transfer on the OUT endpoint. receiveMessage waits for a report on
 * the IN endpoint through a queued UsbRequest. The read and write helpers each build a new
 * HipCommandProperty or HipMemoryAccessor around this instance and return its result.
 */
package com.cyravik.headsetframework.protocol;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;
import android.util.Log;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.hip.HipCommandProperty;
import com.cyravik.headsetframework.hip.HipMemoryAccessor;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/*
 * Handles the hip protocol.
 */
public class HipProtocol extends UsbProtocol {
	/**
	 * These equal Android's UsbConstants.USB_DIR_IN and USB_DIR_OUT, the values that
	 * UsbEndpoint.getDirection reports.
	 */
	private final static int ENDPOINT_TYPE_IN = 128;
	private final static int ENDPOINT_TYPE_OUT = 0;

	private static int HID_SUBCLASS = 0;
	private static int HID_CLASS = 3;
	private static int HID_ENDPOINT_COUNT = 2;

	private UsbInterface hidInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;

	public HipProtocol(FrameworkSession connection, final UsbDevice device) {
		super(connection, "ProtocolHip", device);
	}

	public boolean open() {
		if (openConnection() == null) {
			return false;
		}

		// A failure after the connection opens closes it again.
		if (find2ndHidInterface() == null) {
			closeConnection();
			return false;
		}

		if (!claimInterface(hidInterface)) {
			closeConnection();
			return false;
		}

		return true;
	}

	/**
	 * Releases the interface before closing the connection it was claimed on.
	 */
	public void close() {
		releaseInterface(hidInterface);
		closeConnection();
	}

	/**
	 * Takes the first interface that matches and has two endpoints. If that interface lacks an OUT
	 * or an IN endpoint, the search returns null without trying later interfaces, and the fields
	 * stay set to what it found.
	 */
	private UsbInterface find2ndHidInterface() {
		LogHelper.printInfo(tag, "get2ndHIDInterface");

		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface hidInterface = device.getInterface(i);
			if (HID_CLASS == hidInterface.getInterfaceClass()
					&& HID_SUBCLASS == hidInterface.getInterfaceSubclass()
					&& hasHidEndpoints(hidInterface)) {
				this.hidInterface = hidInterface;
				outEndpoint = findEndpoint(this.hidInterface, ENDPOINT_TYPE_OUT);
				inEndpoint = findEndpoint(this.hidInterface, ENDPOINT_TYPE_IN);

				if (outEndpoint != null && inEndpoint != null) {
					Log.i(tag, "get2ndHIDInterface: Got 2nd HID Interface");
					return this.hidInterface;
				} else {
					Log.i(tag, "get2ndHIDInterface: No 2nd HID interface");
					return null;
				}
			}
		}

		return null;
	}

	public String readFirmwareVersion() {
		HipCommandProperty command = new HipCommandProperty(this);
		return command.getHipVersion();
	}

	public String readSerialNumber() {
		HipCommandProperty command = new HipCommandProperty(this);
		return command.getFwVersion();
	}

	public String readModelName() {
		HipCommandProperty command = new HipCommandProperty(this);
		return command.getDevId();
	}

	/**
	 * Delegates to HipMemoryAccessor.readBlock with memoryMap, address and size. sendCommand below
	 * delegates to writeBlock instead.
	 */
	public boolean sendPacket(final byte[] memoryMap, final int address, final int size) {
		HipMemoryAccessor accessor = new HipMemoryAccessor(this);
		return accessor.readBlock(memoryMap, address, size);
	}

	public boolean sendCommand(final byte commandId[], final int commandLength) {
		HipMemoryAccessor accessor = new HipMemoryAccessor(this);
		// The cast keeps only the low 8 bits of commandLength, so lengths above 127 become
		// negative.
		return accessor.writeBlock(commandId, (byte) commandLength);
	}

	public boolean enableFeature() {
		HipCommandProperty command = new HipCommandProperty(this);
		return command.lockI2cMutex(1);
	}

	public boolean disableFeature() {
		HipCommandProperty command = new HipCommandProperty(this);
		return command.lockI2cMutex(0);
	}

	/**
	 * Returns the first endpoint whose direction matches, or null when the interface is null or no
	 * endpoint matches.
	 */
	private UsbEndpoint findEndpoint(UsbInterface usbInterface, final int direction) {

		if (usbInterface != null) {
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(i);
				if (endpoint.getDirection() == direction) {
					LogHelper.info(tag, "Gettig EP in direction %d = %d ", direction, endpoint.getEndpointNumber());
					return endpoint;
				}
			}

			Log.i(tag, "getEP: No matching EP found");
		} else {
			Log.i(tag, "getEP: No interface");
		}
		return null;
	}

	private boolean hasHidEndpoints(UsbInterface usbInterface) {
		return usbInterface != null && usbInterface.getEndpointCount() == HID_ENDPOINT_COUNT;
	}

	/**
	 * Sends messageLength bytes from the start of data's backing array with a 5000 ms timeout. It
	 * returns the bulkTransfer result: the bytes sent, or a negative value on failure. Because the
	 * length is a byte, it is at most 127.
	 */
	public int sendMessage(ByteBuffer data, final byte messageLength) {

		if (connection2 != null) {
			return connection2.bulkTransfer(outEndpoint, data.array(), messageLength, 5000);
		}

		Log.i(tag, "sendMessageToEP: No connection");
		return -1;
	}

	/**
	 * Returns 0 on success, not a byte count; the reply lands in buffer. Each retry costs 100 ms
	 * of a 1000 ms budget, so there are at most 11 waits, and each wait ends after 1000 ms.
	 */
	public int receiveMessage(ByteBuffer buffer, final byte receivedLength) {

		UsbRequest usbRequest = null;

		if (connection2 == null || inEndpoint == null) {
			Log.i(tag, "receiveMessage: No connection or EP");
			return -1;
		}


		final int timeoutMs = 1000;
		final int pollStep = 100;
		int timeLeft = timeoutMs;

		usbRequest = new UsbRequest();
		usbRequest.initialize(connection2, inEndpoint);

		// Each failed or foreign wait subtracts 100 ms. Starting from 1000, the eleventh such wait
		// leaves timeLeft at -100 and ends the loop. A matching request breaks out with timeLeft
		// still non-negative, and the check below tells these two exits apart.
		while (timeLeft >= 0) {
			// The same request is queued again on each pass. A failed queue closes the request and
			// returns -1.
			if (!usbRequest.queue(buffer, receivedLength)) {
				Log.i(tag, "receiveMessage: could not queue request");
				usbRequest.close();
				return -1;
			}

			UsbRequest completed;
			try {
				// A TimeoutException ends the whole receive at once instead of counting against
				// timeLeft.
				completed = connection2.requestWait(timeoutMs);
			} catch (TimeoutException e) {
				Log.i(tag, "receiveMessage: Timeout");
				usbRequest.cancel();
				usbRequest.close();
				return -1;
			}
			if (completed == usbRequest) {
				if (usbRequest.getEndpoint() != inEndpoint) {
					Log.i(tag, "receiveMessage: Not our EP, retrying");
					// not our EP, try again later
					SystemClock.sleep(pollStep);
					timeLeft -= pollStep;
				} else {
					// got our EP
					break;
				}
			} else {
				// the wait returned another request or failed
				Log.i(tag, "receiveMessage: retrying");
				SystemClock.sleep(pollStep);
				timeLeft -= pollStep;
			}
		}

		if (timeLeft < 0) {
			Log.i(tag, "receiveMessage: Timeout");
			usbRequest.close();
			return -1;
		}

		usbRequest.close();
		return 0;
	}

	public String getProtocolName() {
		return "HIP";
	}
}
