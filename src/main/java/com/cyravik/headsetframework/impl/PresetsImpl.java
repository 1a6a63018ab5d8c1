/*
 * Presets feature for a session. The preset count, the selected preset index and the custom
 * force-train flag are each passed unchanged to the Presets superclass.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.Presets;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class PresetsImpl extends Presets {
    /**
     * Constructs a new interface for accessing stored presets.
     *
     * @see #setPresetCount
     */
    public PresetsImpl(FrameworkSession session) {
        // The count is not supplied here; setPresetCount provides it after construction.
        super(session);
    }

    @Override
    public void setPresetCount(int count) {
        super.setPresetCount(count);
    }

    @Override
    public void setPreset(int index) {
        super.setPreset(index);
    }


    @Override
    public void setCustomForceTrainPresent(Enabled present){
        super.setCustomForceTrainPresent(present);
    }
}
