/*
 * Runs an action on a DispatchQueue after a delay, once or repeatedly, and can fire it early or
 * stop it. The posted wrapper kept in pending is what gets cancelled, and a null action is what
 * stops further runs. The action is read under the object's lock but run outside it.
 */
package com.cyravik.headsetframework.dispatch;

import android.util.Log;

public class DispatchTimer {
    private final String tag;

    private final boolean repeating;
    private final DispatchQueue queue;
    private final long delayMillis;

    private Runnable action;
    private Runnable pending;

    public DispatchTimer(long delayMillis, boolean repeating, DispatchQueue queue, Runnable action) {
        this.tag = "DispatchTimer";
        this.pending = null;
        if (queue == null)
            Log.e(this.tag, "Dispatch queue cannot be null");
        if (action == null)
            Log.e(this.tag, "Runnable cannot be null");
        this.delayMillis = delayMillis;
        this.repeating = repeating;
        this.queue = queue;
        this.action = action;
        // A zero or negative delay runs the action at once on the constructing thread, not on the
        // queue.
        if (delayMillis <= 0)
            runNow();
        else
            schedule();
    }

    public void runNow() {
        clearPending();
        fire();
    }

    /**
     * After stop, a repeating run already under way may still post one more tick, which finds
     * action null and does nothing.
     */
    public void stop() {
        clearAction();
    }

    private void schedule() {
        synchronized(this) {
            pending = new Runnable() {
                public void run() {
                    DispatchTimer.this.pending = null;
                    DispatchTimer.this.fire();
                }
            };
            queue.postDelayed(delayMillis, pending);
        }
    }

    private void fire() {
        Runnable action;
        synchronized(this) {
            action = this.action;
            if (action == null)
                return;
        }

        action.run();
        // The next run is scheduled only after this one ends, so a 1000 ms delay with a 200 ms
        // action starts runs about 1200 ms apart.
        if (repeating) {
            schedule();
        } else
            clearAction();
    }

    private void clearPending() {
        synchronized(this) {
            if (pending != null) {
                queue.cancel(pending);
                pending = null;
            }
        }
    }

    private void clearAction() {
        synchronized(this) {
            clearPending();
            action = null;
        }
    }
}
