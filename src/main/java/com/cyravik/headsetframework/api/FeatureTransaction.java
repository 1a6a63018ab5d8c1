package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Abstract class for functionality specific to a headset.
 */
public abstract class FeatureTransaction extends FeatureActive {
    protected FeatureTransaction(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     *  Begins a transaction. Does nothing by default.
     */
    public void beginTransaction() {}

    /**
     *  Cancels a transaction. Does nothing by default.
     */
    public void cancelTransaction() {}

    /**
     *  Commits a transaction. Does nothing by default.
     */
    public void commitTransaction() {}
}
