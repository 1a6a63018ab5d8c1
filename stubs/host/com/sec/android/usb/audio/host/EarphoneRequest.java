/*
 * Stand-in for the phone's USB request (a Robolectric shadow of UsbRequest) on an EarphoneConnection:
 * queue hands the buffer to the connection, which fills it with the earphone's next input report.
 */
package com.sec.android.usb.audio.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class EarphoneRequest {
    @RealObject
    private UsbRequest real;
    private EarphoneConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;

    UsbRequest real() {
        return real;
    }

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return this.connection.isOpen();
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        return queue(buffer);
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        if (connection == null || !connection.isOpen()) {
            return false;
        }
        this.buffer = buffer;
        connection.queue(this);
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    /** Fills the buffer from its start with a report, as the platform does; null leaves it empty. */
    void complete(byte[] report) {
        if (report != null) {
            int size = Math.min(report.length, buffer.capacity());
            System.arraycopy(report, 0, buffer.array(), 0, size);
            buffer.position(size);
        }
    }

    @Implementation
    protected void close() {
        if (connection != null) {
            connection.cancel(this);
        }
    }
}
