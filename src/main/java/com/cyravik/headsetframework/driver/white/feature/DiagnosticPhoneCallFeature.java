/*
 * Tracks the headset's phone call mode and Soundclear bypass flags in a PhoneCallImpl model and
 * applies driver requests for them. attachDevice first registers a DiagnosticsImpl in deviceState,
 * then builds the model with both flags disabled and refreshes it from the device. Each flag has
 * its own primitive, notification listener, sync method and request method. A request writes both
 * ears and re-reads only its own flag. AdaptiveSidetoneFeature reads this model's phone call flag
 * through deviceState.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler;
import com.cyravik.headsetframework.impl.DiagnosticsImpl;
import com.cyravik.headsetframework.impl.PhoneCallImpl;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.NotificationType;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class DiagnosticPhoneCallFeature extends FeatureBase {
    private PhoneCallImpl model;

    public DiagnosticPhoneCallFeature(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession device) {
        // DiagnosticsImpl is only created and stored here; this class keeps no reference to it.
        DiagnosticsImpl diagnostics = new DiagnosticsImpl(device);
        deviceState.setDiagnosticsImpl(diagnostics);
        createModel(device);
    }

    @Override
    protected void registerRequests() {
        requestHandler.setDiagnosticPhoneCallRequest(new DriverWhiteRequestHandler.DiagnosticPhoneCallRequest() {
            @Override
            public void setPhoneCallMode(boolean enabled) {
                DiagnosticPhoneCallFeature.this.requestPhoneCallMode(enabled);
            }

            @Override
            public void setSoundclearBypass(boolean enabled) {
                DiagnosticPhoneCallFeature.this.requestSoundclearBypass(enabled);
            }
        });
    }

    @Override
    protected void subscribeEvents() {
        // Each notification re-syncs only the flag it concerns, whereas update() syncs both flags.
        eventRegistry.addNotificationListener(NotificationType.PHONE_CALL_STATE_CHANGED, this::syncPhoneCallMode);
        eventRegistry.addNotificationListener(NotificationType.SCV_STATE_CHANGED, this::syncSoundclearBypass);
    }

    @Override
    public void setActive(boolean active) {
        model.setIsActive(active);
    }

    public boolean isActive() {
        return model.getIsActive();
    }

    private void createModel(FrameworkSession device) {
        model = new PhoneCallImpl(device);
        // These defaults hold only until update() at the end of this method reads both primitives.
        model.setPhoneCall(Enabled.DISABLED);
        model.setSoundclearBypass(Enabled.DISABLED);
        deviceState.setPhoneCallImpl(model);
        update();
    }

    @Override
    public void update() {
        logger.info("DiagnosticsPhoneCallWhite", "update");
        syncPhoneCallMode();
        syncSoundclearBypass();
    }

    private void syncPhoneCallMode() {
        Enabled enabled = Enabled.fromBoolean(readPhoneCallMode());
        model.setPhoneCall(enabled);
    }

    private boolean readPhoneCallMode() {
        return deviceReader.isPrimitiveEnabled(PrimitiveId.PHONE_CALL_MODE_START_END);
    }


    private void syncSoundclearBypass() {
        Enabled enabled = Enabled.fromBoolean(readSoundclearBypass());
        model.setSoundclearBypass(enabled);
    }

    private boolean readSoundclearBypass() {
        return deviceReader.isPrimitiveEnabled(PrimitiveId.SOUNDCLEAR_BYPASS_MODE_ON_OFF);
    }

    private void requestPhoneCallMode(boolean enabled) {
        // Ignored while the feature is inactive and when the model already has the requested
        // value.
        if (!isActive()) {
            return;
        }

        if (enabled == model.getPhoneCall().toBoolean()) {
            return;
        }

        logger.info("DiagnosticsPhoneCallWhite", "Request Phone Call Mode is set to %b", enabled);
        // After the write, only phone call mode is re-read; Soundclear bypass keeps its last
        // synced value.
        deviceReader.setPhoneCallMode(ToggleState.fromBoolean(enabled), EarSelection.BOTH);
        syncPhoneCallMode();
    }

    private void requestSoundclearBypass(boolean enabled) {
        if (!isActive()) {
            return;
        }

        if(enabled == model.getSoundclearBypass().toBoolean()) {
            return;
        }

        logger.info("DiagnosticsPhoneCallWhite", "Request Soundclear Bypass is set to %b", enabled);
        // Same pattern as phone call mode, using the Soundclear bypass primitive and re-reading
        // only that flag.
        deviceReader.setSoundclearBypass(ToggleState.fromBoolean(enabled), EarSelection.BOTH);
        syncSoundclearBypass();
    }
}
