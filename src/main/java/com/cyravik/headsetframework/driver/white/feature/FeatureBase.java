package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.dispatch.Logger;
import com.cyravik.headsetframework.driver.white.DriverWhiteNotificationHandler;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler;
import com.cyravik.headsetframework.impl.HeadsetImpl;
import com.cyravik.headsetframework.protocol.HvciProtocol;
import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Base class for a headset ability: registers its requests and subscribes to its
 * notifications on construction.
 */
public abstract class FeatureBase {
    protected final HvciProtocol deviceReader;
    protected final HeadsetImpl deviceState;
    final DriverWhiteRequestHandler requestHandler;
    final DriverWhiteNotificationHandler eventRegistry;
    protected final Logger logger;

    FeatureBase(FeatureContext context) {
        this.deviceReader = context.getDeviceReader();
        this.deviceState = context.getDeviceState();
        this.requestHandler = context.getRequestHandler();
        this.eventRegistry = context.getEventRegistry();
        this.logger = context.getLogger();

        // Both calls run before any subclass field initializer or constructor body. Overrides must
        // not rely on subclass fields, and each instance registers and subscribes exactly once.
        registerRequests();
        subscribeEvents();
    }

    /**
     * Creates the feature's model. setActive, isActive and update in the features shown use that
     * model, so this must run first.
     */
    public abstract void attachDevice(FrameworkSession device);

    /**
     * Allows management of an ability. If inactive, the ability shall not respond to requests.
     */
    public abstract void setActive(boolean active);

    protected abstract void registerRequests();

    protected abstract void subscribeEvents();

    public abstract void update();
}
