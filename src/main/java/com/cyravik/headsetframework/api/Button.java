package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single headset button, identified by its index. Unlike other features, it registers nothing
 * with the driver for polling.
 */
public class Button extends Feature {
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean pressed;
    private int buttonIndex;

    protected Button(FrameworkSession frameworkSession, int buttonIndex) {
        super(frameworkSession);
        this.buttonIndex = buttonIndex;
    }

    /**
     * Register for button press status change updates.
     *
     * @param listener the listener.
     */
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("Button", "Listener has already been added");
        }
        listeners.add(listener);
        // Only the new listener is notified, at once, on the caller's thread.
        listener.didUpdateButton(this);
    }

    /**
     * Unregister for button press status change updates.
     *
     * @param listener the listener to remove.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies every registered listener of the button
     * status.
     */
    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.didUpdateButton(this);
        }
    }

    public int getButtonIndex() {
        return buttonIndex;
    }

    /**
     * Gets the button pressed state.
     *
     * @return true if the button is currently pressed.
     */
    public boolean getPressed() {
        return pressed;
    }

    /**
     * Listeners are called only on a real change, synchronously on the thread that calls this.
     * Setting the same value twice notifies once.
     */
    protected void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            notifyListeners();
        }
    }

    /**
     * Interface to allow a class to be notified of button presses.
     */
    public interface Listener {
        /**
         * Triggered when the state of the button has changed.
         *
         * @param button the button object
         */
        void didUpdateButton(Button button);
    }
}
