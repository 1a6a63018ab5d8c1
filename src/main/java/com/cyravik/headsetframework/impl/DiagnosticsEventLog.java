/*
 * Item feature built over a list of OversightFlag entries for a session. Its sendDidUpdate
 * override only calls the superclass version, so it has the same effect.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.feature.ItemFeature;
import com.cyravik.headsetframework.diagnostics.OversightFlag;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;

public class DiagnosticsEventLog extends ItemFeature {
    public DiagnosticsEventLog(FrameworkSession session, List<OversightFlag> list) {
        super(session, list);

    }

    @Override
    public void sendDidUpdate() {
        super.sendDidUpdate();
    }
}
