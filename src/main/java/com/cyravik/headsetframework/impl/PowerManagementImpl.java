package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.PowerManagement;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;

public class PowerManagementImpl extends PowerManagement {
    /**
     * Constructs a new power management model.
     *
     * @param modes Valid states to set or read from
     */
    public PowerManagementImpl(FrameworkSession session, List<String> modes) {
        super(session,modes);
    }

    /**
     * Sets the state index and notifies listeners.
     *
     * @param index The index of a state to set
     */
    public void applyState(int index) {
        // The index selects from the modes list given to the constructor. For example, with modes
        // [a, b], index 1 selects b.
        super.setStateAndNotify(index);
    }
}
