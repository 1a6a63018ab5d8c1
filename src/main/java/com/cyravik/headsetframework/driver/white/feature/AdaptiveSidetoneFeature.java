/*
 * Mirrors the headset's adaptive sidetone settings in an AdaptiveSidetoneImpl model and applies
 * driver requests to the device. The model holds two indices backed by two device primitives. The
 * configuration index is 1 or 0 according to ADAPTIVE_SIDETONE_ENABLE_DISABLE, and the state index
 * is 1 or 0 according to FORCE_ADAPTIVE_SIDETONE_ENABLE_DISABLE. Every write is followed by a
 * re-read, and a single notification refreshes both values.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.api.ConfigurationStates;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler;
import com.cyravik.headsetframework.impl.AdaptiveSidetoneImpl;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.NotificationType;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdaptiveSidetoneFeature extends FeatureBase {

    /**
     * Two configurations, each with an Off/On label list, shared by all instances and passed to
     * the model. The request bounds checks compare against label counts taken back from the model.
     */
    private static final List<ConfigurationStates> configurationStates = Collections.unmodifiableList(
            Arrays.asList(new ConfigurationStates("Fixed",
                            Arrays.asList("Off", "On")),
                         new ConfigurationStates("Adaptive",
                             Arrays.asList("Off", "On")))
    );

    private AdaptiveSidetoneImpl model;

    public AdaptiveSidetoneFeature(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession device) {
        model = new AdaptiveSidetoneImpl(device, configurationStates);
        // Both indices start at 0 and are then overwritten from the device by update().
        model.applyState(0);
        model.applyConfiguration(0);
        deviceState.setAdaptiveSidetoneImpl(model);
        update();
    }

    @Override
    protected void registerRequests() {
        requestHandler.setAdaptiveSidetoneRequest(
                new DriverWhiteRequestHandler.AdaptiveSidetoneRequest() {
                    @Override
                    public void setAdaptiveSidetoneState(int state) {
                        AdaptiveSidetoneFeature.this.requestSidetoneState(state);
                    }

                    @Override
                    public void setAdaptiveSidetoneConfiguration(int configuration) {
                        AdaptiveSidetoneFeature.this.requestSidetoneConfig(configuration);
                    }
                }
        );
    }

    @Override
    protected void subscribeEvents() {
        eventRegistry.addNotificationListener(NotificationType.AST_STATE_CHANGED, this::update);
    }

    @Override
    public void setActive(boolean active) {
        model.setIsActive(active);
    }

    public boolean isActive() {
        return model.getIsActive();
    }

    @Override
    public void update() {
        logger.info("AdaptiveSidetoneWhite", "updateAst");
        updateEnabledState();
        updateSidetoneState();
    }

    private void updateSidetoneState() {
        int intStatus = deviceReader.isPrimitiveEnabled(PrimitiveId.FORCE_ADAPTIVE_SIDETONE_ENABLE_DISABLE) ?
                1 :
                0;
        model.applyState(intStatus);
    }

    private void requestSidetoneState(int state) {
        if (!isActive()) {
            return;
        }

        // Reads the current index from the model registered in deviceState, which is the same
        // object as model once attachDevice has run.
        if (deviceState.getAdaptiveSidetoneImpl().getState() == state) {
            return;
        }

        logger.info("AdaptiveSidetoneWhite", "Request AST state is set to %d", state);
        // Indices above the last state label are reported as fatal.
        if (state > deviceState.getAdaptiveSidetoneImpl().getStateLabels().size() - 1) {
            logger.fatal("AdaptiveSidetoneWhite", "requestAdaptiveSidetoneState: invalid index: " + state);
        }

        // Only state 1 turns the force on; any other index that gets this far, including 0, writes
        // it off.
        deviceReader.setForceAdaptiveSidetone(ToggleState.fromBoolean(state == 1), EarSelection.BOTH);
        updateSidetoneState();
    }

    private void updateEnabledState() {
        int intStatus = deviceReader.isPrimitiveEnabled(PrimitiveId.ADAPTIVE_SIDETONE_ENABLE_DISABLE) ? 1 : 0;
        model.applyConfiguration(intStatus);
    }

    private void requestSidetoneConfig(int configuration) {
        if (!isActive()) {
            return;
        }

        if (deviceState.getAdaptiveSidetoneImpl().getConfiguration() == configuration) {
            return;
        }

        // Configuration changes are refused while the phone call model reports a call. This
        // depends on DiagnosticPhoneCallFeature having registered its PhoneCallImpl in
        // deviceState.
        if (deviceState.getPhoneCallImpl().getPhoneCall() == Enabled.ENABLED) {
            return;
        }

        logger.info("AdaptiveSidetoneWhite", "Request AST config is set to %d", configuration);
        if (configuration > deviceState.getAdaptiveSidetoneImpl().getConfigurationLabels().size() - 1) {
            logger.fatal("AdaptiveSidetoneWhite", "requestAdaptiveSidetoneConfig: invalid index: " + configuration);
        }

        deviceReader.setAdaptiveSidetone(ToggleState.fromBoolean(configuration == 1), EarSelection.BOTH);

        // After the configuration write, the forced sidetone is also written off on both ears, so
        // a configuration change clears any forced state.
        deviceReader.setForceAdaptiveSidetone(ToggleState.DISABLE_OFF_END, EarSelection.BOTH);

        // A full update re-reads both primitives, because both were just written.
        update();
    }
}
