/*
 * Feature that adds nothing beyond the session wiring in its base class.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.driver.FrameworkSession;

public class Diagnostics extends Feature {
    protected Diagnostics(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }
}
