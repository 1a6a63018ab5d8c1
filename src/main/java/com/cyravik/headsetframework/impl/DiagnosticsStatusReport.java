/*
 * Logger feature for diagnostics status reports. Its sendDidUpdate override only calls the
 * LoggerFeature version, so update behaviour comes from the superclass.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.feature.LoggerFeature;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class DiagnosticsStatusReport extends LoggerFeature {
    public DiagnosticsStatusReport(FrameworkSession session) {
        super(session);
    }

    @Override
    public void sendDidUpdate() {
        super.sendDidUpdate();
    }
}
