/*
 * Passes one response packet from the receiving thread to a thread waiting in await. It uses a
 * one-shot latch created per wait and a single response slot guarded by this object's lock. A
 * response stored before anyone waits stays in the slot and is returned at once by the next await.
 * Otherwise, await blocks on the latch until store or cancel counts it down or the timeout passes.
 */
package com.cyravik.headsetframework.hvci;

import android.support.annotation.NonNull;

import com.cyravik.headsetframework.dispatch.LogHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hands a response packet received from the headset over to the thread waiting for it.
 */
class HvciResponseHandler {
    private CountDownLatch latch;
    private HvciInPacket response;

    synchronized void store(HvciInPacket response) throws HvciException {
        LogHelper.printInfo("HvciResponseHandler", threadLabel() + " received response "
                        + response.toString());

        // The slot holds one response. A second one arriving before the first is consumed throws
        // instead of replacing it.
        if (this.response != null) {
            throw new HvciException(
                    "HvciResponseHandler.handle: response received before previous one has been"
                            + " consumed.");
        }
        this.response = response;

        LogHelper.printInfo(
                "HvciResponseHandler", "Notifying waiting thread that response is available...");
        signal();
    }

    /**
     * Signals the condition.  ONLY CALL FROM INSIDE SYNCHRONIZED
     * CODE!
     */
    private void signal() {
        if (latch != null) {
            latch.countDown();
        }
    }

    public HvciInPacket await(long timeout, TimeUnit timeUnit)
            throws InterruptedException, HvciException {
        try {
            final CountDownLatch waitLatch;
            synchronized (this) {
                if (this.response != null) {
                    return this.consume();
                }
                waitLatch = latch = new CountDownLatch(1);
            }

            // The wait happens outside the lock so that store can take the lock and count the
            // latch down.
            final boolean success = waitLatch.await(timeout, timeUnit);
            if (!success) {
                throw new HvciException("HvciResponseHandler.waitResponse timed out.");
            }

            synchronized (this) {
                return this.consume();
            }
        } finally {
            // Resetting in finally leaves no latch behind after a timeout or interruption, so a
            // later store only fills the slot.
            synchronized (this) {
                this.reset();
            }
        }
    }

    /**
     * Call ONLY from inside synchronized code.
     */
    private HvciInPacket consume() throws HvciException {
        final HvciInPacket consumedResponse = this.response;

        if (response == null) {
            throw new HvciException("HvciResponseHandler: no response to return.");
        }

        LogHelper.printInfo("HvciResponseHandler", threadLabel() + " consuming response "
                        + consumedResponse.toString());
        this.reset();

        return consumedResponse;
    }

    @NonNull
    private String threadLabel() {
        return "Thread " + Thread.currentThread().getId()
                + " (" + Thread.currentThread().getName() + ")";
    }

    private void reset() {
        latch = null;
        this.response = null;
    }

    /**
     * After cancel, the woken waiter finds an empty slot, and consume throws "no response to
     * return".
     */
    synchronized void cancel() {
        signal();
        this.reset();
    }
}
