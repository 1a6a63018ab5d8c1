/*
 * Stand-in for the phone's USB device connection (a Robolectric shadow of UsbDeviceConnection) to
 * the earphone stand-in: control transfers reach the Earphone, and each UsbRequest queued on the
 * connection completes in requestWait with the earphone's next input report. Once the connection
 * is closed or the earphone is gone, a waiting request completes empty.
 */
package com.sec.android.usb.audio.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class EarphoneConnection {
    private Earphone earphone;
    private android.hardware.usb.UsbDevice device;
    private boolean closed;
    private final ArrayDeque<EarphoneRequest> queued = new ArrayDeque<>();

    void connect(Earphone earphone) {
        this.earphone = earphone;
        this.device = earphone.getDevice();
    }

    Earphone earphone() {
        return earphone;
    }

    /** Open while not closed and the earphone still shows the device it was opened on. */
    boolean isOpen() {
        return earphone != null && !closed && earphone.isAttached() && earphone.getDevice() == device;
    }

    void queue(EarphoneRequest request) {
        synchronized (earphone) {
            queued.add(request);
            earphone.notifyAll();
        }
    }

    void cancel(EarphoneRequest request) {
        if (earphone == null) {
            return;
        }
        synchronized (earphone) {
            queued.remove(request);
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return isOpen();
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return isOpen();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (earphone == null || closed) {
            return -1;
        }
        return earphone.controlTransfer(device, requestType, request, value, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(android.hardware.usb.UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(android.hardware.usb.UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (earphone == null || closed) {
            return -1;
        }
        return earphone.bulkTransfer(device, buffer, offset, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return requestWait(0);
        } catch (TimeoutException e) {
            return null;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        if (earphone == null) {
            return null;
        }
        long end = System.currentTimeMillis() + timeout;
        synchronized (earphone) {
            while (true) {
                EarphoneRequest request = queued.peek();
                if (request != null && (!isOpen() || earphone.hasInputReport())) {
                    queued.remove();
                    byte[] report = isOpen() ? earphone.takeInputReport() : null;
                    request.complete(report);
                    return request.real();
                }
                if (request == null && !isOpen()) {
                    return null;
                }
                long wait = timeout == 0 ? 0 : end - System.currentTimeMillis();
                if (timeout != 0 && wait <= 0) {
                    throw new TimeoutException();
                }
                try {
                    earphone.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    @Implementation
    protected void close() {
        if (earphone == null) {
            return;
        }
        synchronized (earphone) {
            closed = true;
            earphone.notifyAll();
        }
    }
}
