/*
 * Couples a USB receiver to HVCI request/response and notification handling. send writes a request
 * over the control pipe, then blocks until the receiver thread passes a response through consume
 * to the response handler, or until the timeout ends. A flag set for the duration of send makes
 * consume drop responses that arrive while no one is waiting. Notification packets are recorded
 * and acknowledged straight away from consume. reset closes the transport, wakes any waiting
 * sender and discards recorded notifications.
 */
package com.cyravik.headsetframework.hvci;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.cyravik.headsetframework.dispatch.LogHelper;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * An HVCI packets handler
 *
 * <p> Asynchronously read USB HVCI packets from the headset and send
 * HVCI command packets to the headset.
 */
public class HvciPacketHandler extends UsbLiveReceiver.PacketSink {
    private final HvciNotificationHandler notifications;
    private final HvciResponseHandler responses = new HvciResponseHandler();
    private boolean awaitingResponse = false;

    private final int timeoutMs;
    private final UsbLiveReceiver transport;

    public HvciPacketHandler(Runnable notificationCallback,
                             UsbDeviceConnection connection,
                             int bufferSize,
                             UsbEndpoint inEndpoint,
                             int controlInterfaceIndex,
                             int timeoutMs) {
        notifications = new HvciNotificationHandler(notificationCallback);
        this.timeoutMs = timeoutMs;

        /* Start receiving responses to transmit commands */
        /* Must start before any transmission but after consume() is ready */
        transport = new UsbLiveReceiver(connection,
                inEndpoint,
                bufferSize,
                controlInterfaceIndex,
                this);
        // The receiver is started at the end of the constructor, after notifications and timeoutMs
        // are assigned, since consume uses both.
        transport.start();
    }

    /**
     * send is not synchronized, so while it waits the receiver thread can still enter consume and
     * store the response.
     */
    public HvciInPacket send(HvciRequestPacket request)
            throws HvciException, InterruptedException {
        // The flag is cleared in finally so that a timeout or interruption does not leave later
        // stray responses being stored.
        setAwaitingResponse(true);
        try {
            return sendAndWait(request);
        } finally {
            setAwaitingResponse(false);
        }
    }

    private HvciInPacket sendAndWait(HvciRequestPacket request)
        throws HvciException, InterruptedException {
        // Control value: high byte 0x02, low byte the request packet's report id (0x01).
        transport.sendControl(0x0201, request.getBytes(), timeoutMs);
        return responses.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void onResponse(HvciInPacket response) throws HvciException {
        if (!isAwaitingResponse()) {
            LogHelper.printError(
                    "HvciPacketHandler", "Response received with no corresponding"
                            + " request - ignoring.");
            return;
        }
        responses.store(response);
    }

    private void onNotification(HvciInPacket notification) throws HvciException {
        HvciRequestPacket responsePacket = notifications.handle(notification);
        // Control value: high byte 0x02, low byte the status packet's report id (0x04).
        transport.sendControl(
                0x0204, responsePacket.getBytes(), timeoutMs);
    }

    public synchronized HvciNotificationHandler.Snapshot drainNotifications() {
        return notifications.drain();
    }

    @Override
    synchronized void consume(ByteBuffer buffer) throws HvciException {
        if (buffer.position() == 0) return;

        // parse receives the whole backing array whatever the buffer's position, and relies on the
        // packet's size field to bound the payload.
        final HvciInPacket hvciInPacket = HvciInPacket.parse(buffer.array());
        switch (hvciInPacket.getPacketType()) {
            case NOTIFICATION:
                onNotification(hvciInPacket);
                break;
            case RESPONSE:
                onResponse(hvciInPacket);
                break;
            default:
                throw new UnsupportedOperationException(
                        "HvciPacketHandler.handle: Unhandled packet type ("
                                + hvciInPacket + ")");
        }
    }

    public synchronized void reset() {
        transport.close();
        // cancel wakes a thread blocked in send, which then fails with an HvciException because no
        // response is stored.
        responses.cancel();
        notifications.clear();
    }

    private synchronized boolean isAwaitingResponse() {
        return awaitingResponse;
    }

    private synchronized void setAwaitingResponse(boolean awaitingResponse) {
        this.awaitingResponse = awaitingResponse;
    }
}
