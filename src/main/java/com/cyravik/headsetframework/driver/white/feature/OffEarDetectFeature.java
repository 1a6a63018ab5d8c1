/*
 * Mirrors off-ear detection into a control: whether detection is enabled, and an on-ear flag for
 * each ear. attachDevice seeds the control as enabled with both ears off, publishes it, then reads
 * the device. Left- and right-ear notifications re-run update, which reads the enabled flag and
 * then the ear status. An enable request is written to both ears and re-read, unless the feature
 * is inactive or the value is unchanged.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.impl.OffEarDetectImpl;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveStatus;
import com.cyravik.headsetframework.hvci.NotificationType;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class OffEarDetectFeature extends FeatureBase {

    private OffEarDetectImpl control;

    public OffEarDetectFeature(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession context) {
        control = new OffEarDetectImpl(context);
        // These seed values only last until the update call at the end of attachDevice replaces
        // them with device readings.
        control.setEnabled(Enabled.ENABLED);
        control.setLeftIsOnEar(false);
        control.setRightIsOnEar(false);
        deviceState.setOffEarDetect(control);
        update();
    }

    @Override
    protected void registerRequests() {
        requestHandler.setOffEarDetectRequest(enabled -> requestEnabled(enabled));
    }

    @Override
    protected void subscribeEvents() {
        eventRegistry.addNotificationListener(NotificationType.LEFT_EAR_STATE_CHANGED, this::update);
        eventRegistry.addNotificationListener(NotificationType.RIGHT_EAR_STATE_CHANGED, this::update);
    }

    @Override
    public void setActive(boolean isActive) {
        control.setIsActive(isActive);
    }

    public boolean isActive() {
        return control.getIsActive();
    }

    @Override
    public void update() {
        applyEnabled();
        applyEarStates();
    }

    private void applyEnabled() {
        boolean enabled = readOffEarDetect();
        control.setEnabled(Enabled.fromBoolean(enabled));
    }

    private boolean readOffEarDetect() {
        return deviceReader.isPrimitiveEnabled(PrimitiveId.OFF_EAR_DETECTOR);
    }

    private void applyEarStates() {
        PrimitiveStatus ps = readEarState();
        // A channel value of 0 means the ear is on; any nonzero value means it is off.
        boolean leftIsOnEar = ps.getLeftChannel() == 0;
        boolean rightIsOnEar = ps.getRightChannel() == 0;

        // Setters run only on an actual change, so a notification for one ear does not re-set the
        // other.
        if (leftIsOnEar != control.getLeftIsOnEar()) {
            control.setLeftIsOnEar(leftIsOnEar);
        }
        if (rightIsOnEar != control.getRightIsOnEar()) {
            control.setRightIsOnEar(rightIsOnEar);
        }
    }

    private PrimitiveStatus readEarState() {
        return deviceReader.readPrimitiveStatus(PrimitiveId.OFF_EAR);
    }

    private void requestEnabled(boolean enabled) {
        if (!isActive()) {
            return;
        }
        // Compares against the control's last device reading, not the device, so an unchanged
        // request sends nothing.
        if (enabled == control.getEnabled().toBoolean()) {
            return;
        }
        logger.info("OffEarDetectWhite", "Request Off Ear Detect enabled is set to %b", enabled);
        deviceReader.writeEnabled(ToggleState.fromBoolean(enabled), EarSelection.BOTH);
        // Re-reads both the enabled flag and the ear states after the write.
        update();
    }

}
