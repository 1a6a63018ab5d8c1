/*
 * Diagnostics feature for a session whose setters accept this package's record log, event log,
 * status report, update report, spectrum and single-spectrum types, while its getters return only
 * SpectrumFeature or SingleSpectrum values.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.feature.SingleSpectrum;
import com.cyravik.headsetframework.feature.SpectrumFeature;
import com.cyravik.headsetframework.api.Diagnostics;
import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * The record accessors here are stubs: getters return null and setters do
 * nothing.
 */
public class DiagnosticsImpl extends Diagnostics {

    /**
     * Constructs a new Diagnostics interface.
     *
     * @param session the session the feature operates in
     */
    public DiagnosticsImpl(FrameworkSession session) {
        // Only the session reaches the superclass; no record objects are created here.
        super(session);
    }



    public SpectrumFeature getRecord()
    {
        return null;
    }

    /**
     * The argument is discarded, so a later getRecord call still returns null. The secondary
     * setter and getter pair below behaves the same way.
     */
    public void setRecord(SpectrumFeature spectrum)
    {
        return;
    }
    public void setCaptureRecord(SingleSpectrum spectrum)
            {
        return;}


    public void setLogRecord(DiagnosticsRecordLog formattedDataFeature)
    {
        return;}

    public void setEventLogRecord(DiagnosticsEventLog itemCollection)
    { return;}

    public void setStatusReport(DiagnosticsStatusReport logEntryCollection)
    { return;}

    public void setUpdateReport(DiagnosticsUpdateReport itemCollection)
    { return;}

    public SpectrumFeature getSecondaryRecord()
    { return null; }

    public void setSecondaryRecord(SpectrumFeature spectrum)
    { return; }

    public void setSecondaryCaptureRecord(SingleSpectrum spectrum)
    { return; }

    /**
     * setTertiaryCaptureRecord also discards its input, so this getter returns null even after
     * that call.
     */
    public SingleSpectrum getTertiaryRecord()
    { return null; }

    public void setTertiaryCaptureRecord(SingleSpectrum spectrum)
    { return; }

    public SingleSpectrum getQuaternaryRecord()
    { return null; }

    public SingleSpectrum getQuinaryRecord()
    { return null; }
}
