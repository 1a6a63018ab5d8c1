package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.BinauralRecording;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class BinauralRecordingImpl extends BinauralRecording {
    /**
     * Constructs a BinauralRecording.
     *
     * @param session The session this feature operates in
     */
    public BinauralRecordingImpl(FrameworkSession session) {
        super(session);
    }


    /**
     * Sets the enabled state and notifies listeners.
     *
     * @see Enabled
     */
    public void setEnabled(Enabled enabled) {
        // This goes through the base class's notifying setter, so listeners hear of the change.
        // Any filtering of repeated values happens in the base class.
        super.setEnabledAndNotify(enabled);
    }


}
