/*
 * Validated item set used as the diagnostics update report. Its sendDidUpdate calls straight
 * through to ValidatedItemSet and adds nothing.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.feature.ValidatedItemSet;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class DiagnosticsUpdateReport extends ValidatedItemSet {
    public DiagnosticsUpdateReport(FrameworkSession session) {
        super(session);
    }

    @Override
    public void sendDidUpdate() {
        super.sendDidUpdate();
    }
}
