/*
 * Off-ear detection feature whose public setters pass each ear's on-ear state, and the detector's
 * enabled state, to the superclass's set-and-notify methods.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.OffEarDetect;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class OffEarDetectImpl extends OffEarDetect{
    public OffEarDetectImpl(FrameworkSession session) {
        super(session);
    }

    /**
     * Each ear has its own call, so a change on both sides takes two calls.
     */
    public void setRightIsOnEar(boolean isOnEar)
    {
        super.setRightIsOnEarAndNotify(isOnEar);
    }
    public void setLeftIsOnEar(boolean isOnEar)
    {
        super.setLeftIsOnEarAndNotify(isOnEar);
    }

    public void setEnabled(Enabled enable)
    {
        super.setEnabledAndNotify(enable);
    }
}
