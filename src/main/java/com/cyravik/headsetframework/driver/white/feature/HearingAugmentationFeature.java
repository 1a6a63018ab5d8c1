/*
 * Mirrors the headset's hearing-augmentation (talkthrough) mode and level into a control object
 * and writes requested changes back to the device. attachDevice creates the control, sets it to
 * configuration 0 and state 0, publishes it in deviceState and reads the device once. After that,
 * HA_STATE_CHANGED notifications and every accepted request re-read the device through update.
 * Turning the mode on first disables noise cancellation through the request handler. refreshState
 * makes the noise-cancellation feature active only while the mode reads 0. Requests are dropped
 * while the control is inactive or when they equal the current value.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.api.ConfigurationStates;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler.HearingAugmentationRequest;
import com.cyravik.headsetframework.impl.HearingAugmentationImpl;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.NotificationType;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HearingAugmentationFeature extends FeatureBase {

    /**
     * Configuration 0 is "Fixed" with states Off and On, and configuration 1 is "Adaptive" with
     * Off and two levels; setConfigurationInternal takes these indices.
     */
    private static final List<ConfigurationStates> states = Collections.unmodifiableList(Arrays.asList(
            new ConfigurationStates("Fixed", Arrays.asList("Off", "On")),
            new ConfigurationStates("Adaptive", Arrays.asList("Off", "Adaptive1", "Adaptive2"))
    ));

    private HearingAugmentationImpl control;
    /**
     * Noise-cancellation feature whose active flag follows the inverse of the augmentation mode;
     * it may be null, and refreshState checks for that.
     */
    private ActiveNoiseCancellationFeature listener;

    public HearingAugmentationFeature(FeatureContext context, ActiveNoiseCancellationFeature listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void attachDevice(FrameworkSession context) {
        control = new HearingAugmentationImpl(context, states);
        // Both indices start at 0 so the control holds defined values before deviceState publishes
        // it and the first device read overwrites them.
        control.setConfigurationInternal(0);
        control.setStateInternal(0);
        deviceState.setHearingAugmentationImpl(control);
        update();
    }

    @Override
    protected void registerRequests() {
        requestHandler.setHearingAugmentationRequest(new HearingAugmentationRequest() {
            @Override
            public void setHearingAugmentationMode(int state) {
                requestState(state);
            }

            @Override
            public void setHearingAugmentationLevel(int index) {
                requestConfiguration(index);
            }
        });
    }

    @Override
    protected void subscribeEvents() {
        eventRegistry.addNotificationListener(NotificationType.HA_STATE_CHANGED, this::update);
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
        logger.info("HearingAugmentationWhite", "updateHa");
        applyHaFeature();
        refreshState();
    }

    /**
     * Reads the talkthrough primitive and clamps any reading past the last state label to 1. For
     * example, with three labels a reading of 5 becomes 1, while 2 is kept. The listener is
     * updated before the control, so noise cancellation is active exactly when the stored state is
     * 0.
     */
    private void refreshState() {
        int state = readTalkthroughState();
        int numStates = control.getStateLabels().size();

        if (state > (numStates - 1))
            state = 1; // haStateOn

        if (listener != null)
            listener.setActive(state == 0); // haStateOff

        control.setStateInternal(state);
    }

    private int readTalkthroughState() {
        return deviceReader.readPrimitive(PrimitiveId.TALKTHROUGH_ENABLE_DISABLE);
    }

    private void requestState(int state) {
        if (!isActive()) {
            return;
        }
        // Compares against the published control, so a repeated request causes no device write and
        // no re-read.
        if (state == deviceState.getHearingAugmentation().getState()) {
            return;
        }
        logger.info("HearingAugmentationWhite", "Request Hearing Augmentation state is set to %d", state);
        if (state > 2) {
            logger.fatal("HearingAugmentationWhite", "requestHearingAugmentationState: invalid index: " + state);
        }

        // State 0 writes talkthrough off. Any other value turns noise cancellation off first, but
        // only when a noise-cancellation request is registered, and then writes the state number
        // itself, so 2 sends 2.
        boolean haStateOff = (state == 0);
        if (haStateOff) {
            deviceReader.writeTalkthrough(ToggleState.DISABLE_OFF_END, EarSelection.BOTH);
        } else {
            if (requestHandler.getActiveNoiseCancellationRequest() != null) {
                requestHandler.setAncEnabled(Enabled.DISABLED.toBoolean());
            }
            deviceReader.writeValue(state, EarSelection.BOTH);
        }
        // Re-reads the device so the control shows what the headset accepted rather than the
        // requested value.
        refreshState();
    }

    private void applyHaFeature() {
        int state = readHaFeatureState();
        control.setConfigurationInternal(state);
    }

    private int readHaFeatureState() {
        return deviceReader.readPrimitive(PrimitiveId.HA_FEATURES_ENABLE_DISABLE);
    }

    private void requestConfiguration(int index) {
        if (!isActive()) {
            return;
        }
        if (index == deviceState.getHearingAugmentation().getConfiguration()) {
            return;
        }
        logger.info("HearingAugmentationWhite", "Request Hearing Augmentation config is set to %d", index);
        if (index > deviceState.getHearingAugmentation().getConfigurationLabels().size()-1) {
            logger.fatal("HearingAugmentationWhite", "requestHearingAugmentationConfig: invalid index: " + index);
        }

        // Only index 1 enables the feature toggle; 0 or any other index disables it.
        boolean HaFeatureState = (index == 1);
        deviceReader.writeToggle(ToggleState.fromBoolean(HaFeatureState), EarSelection.BOTH);
        // Talkthrough is also switched off, so changing the level leaves the mode off until a new
        // state request; update then re-reads both the configuration and the state.
        deviceReader.writeTalkthrough(ToggleState.DISABLE_OFF_END, EarSelection.BOTH);
        update();
    }
}
