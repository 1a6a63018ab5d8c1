/*
 * Wraps an Android Handler so callers can post, delay and cancel Runnables on one looper thread.
 * That thread is the main looper, the looper of a given Handler, or a new named thread that
 * prepares and runs its own looper. A one-count latch opens once the handler exists, and every
 * post, postDelayed and cancel waits on it first; only the new-thread form creates its handler
 * later, from that thread.
 */
package com.cyravik.headsetframework.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue {
    private final Thread thread;
    private final String name;
    /**
     * Volatile because the new-thread form assigns it from that thread while callers read it from
     * others.
     */
    private volatile Handler handler;
    private final CountDownLatch ready;

    private DispatchQueue() {
        name = "MainDispatchQueue";
        handler = null;
        ready = new CountDownLatch(1);
        handler = new Handler(Looper.getMainLooper());
        thread = Looper.getMainLooper().getThread();
        ready.countDown();
    }

    public DispatchQueue(Handler handler) {
        ready = new CountDownLatch(1);
        this.handler = null;
        thread = handler.getLooper().getThread();
        name = thread.getName();

        this.handler = handler;
        ready.countDown();
    }

    public DispatchQueue(String name) {
        ready = new CountDownLatch(1);
        handler = null;
        this.name = name;
        thread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // The handler has to be created inside run, after Looper.prepare, so that it binds
                // to this thread's looper; the latch opens only after that.
                DispatchQueue.this.handler = new Handler();
                DispatchQueue.this.ready.countDown();
                Looper.loop();
            }
        });
        thread.setName(name);
        thread.start();
    }

    public static DispatchQueue createMain() {
        return new DispatchQueue();
    }

    public void post(Runnable r) {
        awaitReady();
        handler.post(r);
    }

    public void postDelayed(long delayMillis, Runnable r) {
        awaitReady();
        handler.postDelayed(r, delayMillis);
    }

    public void cancel(Runnable r) {
        awaitReady();
        handler.removeCallbacks(r);
    }

    private void awaitReady() {
        try {
            ready.await();
        } catch (Exception e) {
            // An interrupted wait is logged, and the call goes on without rethrowing.
            Log.e(this.name, "Failed to wait for countdown latch");
        }
    }

    public Thread getThread() {
        return thread;
    }
}
