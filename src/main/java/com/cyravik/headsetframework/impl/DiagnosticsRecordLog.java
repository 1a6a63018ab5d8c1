/*
 * Formatted data feature for diagnostics records, built from a session and a list of
 * FixedPointFormat entries that go unchanged to the FormattedDataFeature constructor.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.feature.FixedPointFormat;
import com.cyravik.headsetframework.feature.FormattedDataFeature;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;

public class DiagnosticsRecordLog extends FormattedDataFeature {
    public DiagnosticsRecordLog(FrameworkSession session, List<FixedPointFormat> formats) {
        super(session, formats);
    }
}
