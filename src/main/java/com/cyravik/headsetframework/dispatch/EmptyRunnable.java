/*
 * A Runnable whose run does nothing, for places that need a no-op task.
 */
package com.cyravik.headsetframework.dispatch;

public class EmptyRunnable implements Runnable {
    public void run() {
    }
}
