package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Abstract class for functionality specific to a headset.
 */
public abstract class FeatureActive extends Feature {
    private boolean active = true;

    protected FeatureActive(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Notify listeners of change event.
     */
    protected abstract void sendDidUpdate();

    /**
     * Get whether the feature is active.
     * @return whether feature is active
     */
    public synchronized boolean getIsActive() {
        return active;
    }

    /**
     * Setter for whether feature is active.
     * @param active whether feature is active
     */
    public synchronized void setIsActive(boolean active) {
        this.active = active;
        sendDidUpdate();
    }
}
