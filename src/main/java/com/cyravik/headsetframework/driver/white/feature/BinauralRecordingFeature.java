/*
 * Keeps a BinauralRecordingImpl model's enabled flag equal to the device's binaural recording
 * primitive, and turns driver requests into writes to both ears. The model starts disabled and is
 * refreshed right away and on each change notification. A request is applied only while the
 * feature is active and only when it differs from the model. After the write, the flag is read
 * back from the device.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.impl.BinauralRecordingImpl;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.NotificationType;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class BinauralRecordingFeature extends FeatureBase {
    private BinauralRecordingImpl model;

    public BinauralRecordingFeature(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession device) {
        model = new BinauralRecordingImpl(device);
        model.setEnabled(Enabled.DISABLED);
        deviceState.setBinauralRecordingImpl(model);
        update();
    }

    @Override
    protected void registerRequests() {
        // The request interface has a single method, so a method reference to requestEnabled
        // serves as the handler.
        requestHandler.setBinauralRecordingRequest(this::requestEnabled);
    }

    @Override
    protected void subscribeEvents() {
        eventRegistry.addNotificationListener(NotificationType.BINAURAL_RECORDING_CHANGED, this::update);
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
        logger.info("BinauralRecordingWhite", "update binaural recording");
        syncEnabledState();
    }

    private void syncEnabledState() {
        Enabled enabled = Enabled.fromBoolean(readBinauralEnabled());
        model.setEnabled(enabled);
    }

    /**
     * Reads the binaural recording state from the device.
     * @return <code>True</code> if the binaural recording function is enabled, otherwise <code>false</code>.
     */
    private boolean readBinauralEnabled() {
        return deviceReader.isPrimitiveEnabled(PrimitiveId.BINAURAL_RECORDING);
    }

    private void requestEnabled(boolean enabled) {
        if (!isActive()) {
            return;
        }

        // The write is skipped when the model already matches, so repeated requests do not reach
        // the device.
        if(enabled == model.getEnabled().toBoolean()) {
            return;
        }

        logger.info("BinauralRecordingWhite", "Request Binaural Recording enabled is set to %b", enabled);
        deviceReader.setBinauralRecording(ToggleState.fromBoolean(enabled), EarSelection.BOTH);
        // Re-reads the device instead of setting the model from the argument, so the model shows
        // the state the device reports.
        syncEnabledState();
    }
}
