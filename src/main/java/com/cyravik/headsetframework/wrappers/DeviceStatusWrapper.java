/*
 * Overrides the low-power-state setter with a public method that only delegates to DeviceStatus.
 */
package com.cyravik.headsetframework.wrappers;

import com.cyravik.headsetframework.api.DeviceStatus;

public class DeviceStatusWrapper extends DeviceStatus {
    @Override
    public void setLowPowerState(String lowPowerState) {
        super.setLowPowerState(lowPowerState);
    }

    protected DeviceStatusWrapper() {
        super(null);
    }
}
