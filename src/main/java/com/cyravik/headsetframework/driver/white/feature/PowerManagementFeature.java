/*
 * Tracks headset power as state 0 "Wake" or 1 "Suspend" and turns requests into opening or closing
 * the device connection. attachDevice starts the control in state 0. There are no notifications
 * and update does nothing, so the state changes only through requests. Wake opens the connection
 * when it is not initialized, runs onSuspend and re-enables async notifications. Suspend disables
 * notifications, closes the connection and sets state 1.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.impl.PowerManagementImpl;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PowerManagementFeature extends FeatureBase {

    private static final List<String> states = Collections.unmodifiableList(Arrays.asList("Wake", "Suspend"));

    private PowerManagementImpl control;

    /**
     * Run after a successful reopen, before async notifications are turned back on.
     */
    private final Runnable onSuspend;

    public PowerManagementFeature(FeatureContext context, Runnable onSuspend) {
        super(context);
        this.onSuspend = onSuspend;
    }

    @Override
    public void attachDevice(FrameworkSession context) {
        control = new PowerManagementImpl(context, states);
        control.applyState(0);
        deviceState.setPowerManagementImpl(control);
    }

    @Override
    protected void registerRequests() {
        requestHandler.setPowerManagementRequest(state -> requestState(state));
    }

    @Override
    protected void subscribeEvents() {
    }

    @Override
    public void update() {
    }

    @Override
    public void setActive(boolean isActive) {
        control.setIsActive(isActive);
    }

    public boolean isActive() {
        return control.getIsActive();
    }

    /**
     * Returns false only when opening the connection fails or the index is unrecognised; inactive
     * or unchanged requests return true without touching the device. The range check only logs, so
     * an index such as 5 still reaches the default branch.
     */
    private boolean requestState(int state) {
        logger.info("PowerManagementWhite", "Request PowerManagement state is set to %d", state);

        // This range check does not prevent doublepower_on or doublepower_off
        int maxState = deviceState.getPowerManagement().getStateLabels().size() - 1;
        if (state < 0 || state > maxState) {
            logger.fatal("PowerManagementWhite", "requestState: invalid index: %d, should be between 0 and %d.", state, maxState);
        }

        if (!isActive()) {
            return true;
        }
        if (state == deviceState.getPowerManagement().getState()) {
            return true;
        }

        switch (state) {
            case 0:
                return powerOnDevice();
            case 1:
                powerOffDevice();
                return true;
            default:
                logger.fatal("PowerManagementWhite", "requestState: unrecognised index: " + state);
                return false;
        }
    }

    /**
     * The order is open, onSuspend, notifications on, then state 0, so the control reports Wake
     * only after the connection is up.
     */
    private boolean powerOnDevice() {
        if (!deviceReader.isInitialized()) {
            if (!deviceReader.open()) {
                logger.error("PowerManagementWhite", "Couldn't open HVCI connection");
                return false;
            }
            onSuspend.run();
            deviceReader.setAsyncNotificationsEnabled(true);
            control.applyState(0);
        }
        return true;
    }

    private void powerOffDevice() {
        // Notifications are disabled before the connection closes.
        deviceReader.setAsyncNotificationsEnabled(false);
        deviceReader.close();
        control.applyState(1);
    }
}
