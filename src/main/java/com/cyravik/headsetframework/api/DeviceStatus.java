package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the other features, listeners here are called synchronously on the caller's thread.
 */
public class DeviceStatus extends FeatureActive{
    private String lowPowerState;
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    protected DeviceStatus(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Register for status change updates. Listeners will be notified of the
     * current status state immediately after being added.
     *
     * @param listener the listener.
     */
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("DeviceStatus", "Listener has already been added");
        }
        listeners.add(listener);
        // Only the new listener gets the current status at once.
        listener.didUpdateDeviceStatus(this);
    }

    /**
     * Unregister for status change updates.
     *
     * @param listener the listener to remove.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void sendDidUpdate() {
        for (Listener listener : listeners) {
            listener.didUpdateDeviceStatus(this);
        }
    }

    public String getLowPowerState() {
        return lowPowerState;
    }

    /**
     * Listeners are notified even when the value is unchanged.
     */
    protected void setLowPowerState(String lowPowerState) {
        this.lowPowerState = lowPowerState;
        sendDidUpdate();
    }

    public interface Listener {
        /**
         *  Triggered when the status of the headset has changed.
         *
         * @param deviceStatus the device status object
         */
        void didUpdateDeviceStatus(DeviceStatus deviceStatus);
    }
}
