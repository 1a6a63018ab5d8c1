/*
 * Reads packets from one USB endpoint on its own thread and hands each buffer to a PacketSink, and
 * sends reports to the device by control transfer. start launches the loop once. Each pass queues
 * a fresh request and blocks until that request completes. A failure to receive or to send calls
 * close, which only sets a flag that the loop checks between passes.
 */
package com.cyravik.headsetframework.hvci;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.support.annotation.NonNull;

import com.cyravik.headsetframework.dispatch.HexFormatter;
import com.cyravik.headsetframework.dispatch.LogHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

class UsbLiveReceiver {
    private static final String TAG = "UsbLiveReceiver";

    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final int bufferSize;
    private final PacketSink sink;
    private final int controlIndex;
    private boolean closed;

    /**
     * Built in a field initializer, so there is exactly one thread object; a Thread cannot be
     * restarted, which is why start guards it with started.
     */
    private final Thread receiverThread = new Thread(UsbLiveReceiver.this::receiveLoop);

    private boolean started = false;

    UsbLiveReceiver(UsbDeviceConnection connection,
                    UsbEndpoint endpoint,
                    int controlIndex,
                    int bufferSize,
                    PacketSink sink) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.bufferSize = bufferSize;
        this.sink = sink;
        this.controlIndex = controlIndex;
        receiverThread.setName("UsbLiveReceiver");
    }

    void start() {
        // started is checked and set under the lock, so two callers cannot both start the thread.
        synchronized (this) {
            if (started)
                return;

            started = true;
        }

        receiverThread.start();
    }

    private void receiveLoop() {
        LogHelper.info(TAG, "receiveLoop enter");

        // close does not interrupt a request that is already waiting, so the loop ends only after
        // the current pass returns.
        while(!isClosed()) {
            receiveOnce();
        }

        LogHelper.info(TAG, "receiveLoop exit");
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private void receiveOnce() {
        try {
            ByteBuffer buffer = receiveBuffer();
            // The buffer is passed on unflipped, so the received bytes lie between index 0 and its
            // position.
            sink.consume(buffer);
        }
        catch (HvciException e) {
            LogHelper.error(TAG, e.getLocalizedMessage());
            close();
        }
    }

    private ByteBuffer receiveBuffer() throws HvciException {
        UsbRequest request = new UsbRequest();
        try {
            return submitRequest(request);
        } finally {
            request.close();
        }
    }

    @NonNull
    private ByteBuffer submitRequest(UsbRequest request) throws HvciException {
        if (!request.initialize(connection, endpoint))
            throw new HvciException("Could not initialize request.");

        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

        if (!request.queue(buffer, buffer.capacity()))
            throw new HvciException("Could not queue request.");

        UsbRequest completed;
        // requestWait returns whichever request on the connection completes; others are skipped
        // until this one comes back, and a null ends the pass with an exception.
        while ((completed = connection.requestWait()) != request) {
            if (completed == null)
                throw new HvciException("Could not receive request.");
        }

        LogHelper.info(TAG,"received: [" + HexFormatter.format(Arrays.copyOfRange(buffer.array(), 0, buffer.position())) + "]");
        return buffer;
    }

    synchronized void sendControl(int reportId, byte[] report, int timeout) throws HvciException {
        LogHelper.info(TAG, "sending: " + HexFormatter.format(report));
        // The report id goes in the transfer's value field and controlIndex in its index field;
        // the whole report array is sent from offset 0.
        int result = connection.controlTransfer(
                0x21,
                9,
                reportId,
                controlIndex,
                report,
                0,
                report.length,
                timeout);

        if (result < 0) {
            close();
            throw new HvciException("ControlTransfer failed with error code " + result);
        }
    }

    synchronized void close() {
        LogHelper.info(TAG, "close");
        closed = true;
    }

    static class PacketSink {
        /**
         * Does nothing by default; a subclass overrides it to handle each received buffer.
         */
        void consume(ByteBuffer buffer) throws HvciException {
        }
    }
}
