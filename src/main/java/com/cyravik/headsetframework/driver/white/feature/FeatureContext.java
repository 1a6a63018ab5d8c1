/*
 * Bundles the five collaborators each feature needs, so FeatureBase can copy them in its
 * constructor before it calls registerRequests and subscribeEvents.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.dispatch.Logger;
import com.cyravik.headsetframework.driver.white.DriverWhiteNotificationHandler;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler;
import com.cyravik.headsetframework.impl.HeadsetImpl;
import com.cyravik.headsetframework.protocol.HvciProtocol;

/**
 * A context object provided to headset abilities.
 */
public class FeatureContext {
    /**
     * All fields are final and set once, so every feature built from the same context shares the
     * same instances.
     */
    private final HvciProtocol deviceReader;
    private final HeadsetImpl deviceState;
    private final DriverWhiteRequestHandler requestHandler;
    private final DriverWhiteNotificationHandler eventRegistry;
    private final Logger logger;

    /**
     * The parameters take the notification handler before the request handler, unlike the field
     * order. Because the two handler types differ, passing them in swapped positions fails to
     * compile.
     */
    public FeatureContext(HvciProtocol deviceReader,
                          HeadsetImpl deviceState,
                          DriverWhiteNotificationHandler eventRegistry,
                          DriverWhiteRequestHandler requestHandler,
                          Logger logger) {
        this.deviceReader = deviceReader;
        this.deviceState = deviceState;
        this.requestHandler = requestHandler;
        this.eventRegistry = eventRegistry;
        this.logger = logger;
    }

    public DriverWhiteRequestHandler getRequestHandler() {
        return requestHandler;
    }

    public HvciProtocol getDeviceReader() {
        return deviceReader;
    }

    public HeadsetImpl getDeviceState() {
        return deviceState;
    }

    public DriverWhiteNotificationHandler getEventRegistry() {
        return eventRegistry;
    }

    public Logger getLogger() {
        return logger;
    }
}
