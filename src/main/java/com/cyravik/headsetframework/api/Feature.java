/*
 * Base for headset features: it keeps the session and the driver taken from it, so subclasses
 * reach both through protected fields.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;

/**
 * Abstract class for functionality specific to a headset
 */
public abstract class Feature {
    protected final FrameworkSession mFrameworkSession;
    protected final FirmwareUpdateDriver mDriver;
    private boolean active = true;

    protected Feature(FrameworkSession frameworkSession) {
        mFrameworkSession = frameworkSession;
        // The driver is read once here; the field is final, so it is never refreshed afterwards.
        mDriver = mFrameworkSession.getDriver();
    }
}
