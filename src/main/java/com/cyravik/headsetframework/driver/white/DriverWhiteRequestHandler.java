/*
 * Routes driver requests for each headset ability to a handler object registered by that ability.
 * Each ability has a nested request interface, a field holding at most one registered
 * implementation, a setter that reports a second registration through the logger's fatal channel,
 * and forwarding methods that first check that the field is set. Registration must happen before
 * any forwarding call; FeatureBase triggers it from each feature's constructor through
 * registerRequests. The handler keeps no other state and does not validate arguments; range checks
 * live in the registered implementations.
 */
package com.cyravik.headsetframework.driver.white;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.cyravik.headsetframework.dispatch.Logger;
import com.cyravik.headsetframework.driver.white.feature.ActiveNoiseCancellationFeature.FeatureActivator;

/**
 * Forwards white platform driver requests to the registered request handlers.
 */
public class DriverWhiteRequestHandler {
    /**
     * Receives the fatal reports for a double registration and for forwarding to an unregistered
     * handler. Every message uses the class name as its tag.
     */
    private final Logger logger;

    /**
     * Each of these fields holds the single implementation registered for one ability and stays
     * null until its setter runs.
     */
    private HearingAugmentationRequest hearingAugmentationRequest;
    private ActiveNoiseCancellationRequest activeNoiseCancellationRequest;
    private AdaptiveSidetoneRequest adaptiveSidetoneRequest;
    private OffEarDetectRequest offEarDetectRequest;
    private DiagnosticPhoneCallRequest diagnosticPhoneCallRequest;
    private BinauralRecordingRequest binauralRecordingRequest;
    private PowerManagementRequest powerManagementRequest;
    private RegisterLoggingRequest registerLoggingRequest;
    private PresetsRequest presetsRequest;

    /**
     * No handler is registered yet, so each ability's setter must run before that ability's
     * forwarding methods are used.
     */
    public DriverWhiteRequestHandler(Logger logger) {
        this.logger = logger;
    }

    /**
     * Registration is one-shot: a second call is reported as fatal. The new value is assigned
     * afterwards only if logger.fatal returns.
     */
    public void setHearingAugmentationRequest(HearingAugmentationRequest hearingAugmentationRequest) {
        if(this.hearingAugmentationRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "HearingAugmentationRequest has already been set.");
        }
        this.hearingAugmentationRequest = hearingAugmentationRequest;
    }

    /**
     * @param mode The Hearing Augmentation mode to set.
     */
    public void setHearingAugmentationMode(int mode) {
        // The check runs before the dereference, so a missing handler is reported by name before
        // the forward is attempted.
        checkHearingAugmentationRequest();
        hearingAugmentationRequest.setHearingAugmentationMode(mode);
    }

    public void setHearingAugmentationLevel(int level) {
        checkHearingAugmentationRequest();
        hearingAugmentationRequest.setHearingAugmentationLevel(level);
    }

    /**
     * Shared precondition check for both hearing augmentation forwards. It only reports through
     * the logger and returns nothing.
     */
    private void checkHearingAugmentationRequest() {
        if (hearingAugmentationRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "HearingAugmentationRequest is not set.");
        }
    }

    /**
     * Receives hearing augmentation settings as plain ints, which the handler passes through
     * unchanged.
     */
    public interface HearingAugmentationRequest {
        /**
         * Sets the Hearing Augmentation mode.
         *
         * @param mode The Hearing Augmentation mode to set.
         */
        void setHearingAugmentationMode(int mode);

        /**
         * Sets the Hearing Augmentation level.
         *
         * @param level The Hearing Augmentation level to set.
         */
        void setHearingAugmentationLevel(int level);
    }

    /**
     * Same one-shot registration as the other setters. ActiveNoiseCancellationFeature registers an
     * anonymous implementation here while its constructor runs.
     */
    public void setActiveNoiseCancellationRequest(ActiveNoiseCancellationRequest request) {
        if (activeNoiseCancellationRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "ActiveNoiseCancellationRequest has already been set.");
        }
        activeNoiseCancellationRequest = request;
    }

    /**
     * This is the only getter for a registered handler. It returns null until registration, so
     * callers must handle that case.
     */
    public ActiveNoiseCancellationRequest getActiveNoiseCancellationRequest() {
        return activeNoiseCancellationRequest;
    }

    /**
     * Forwards the training request together with the activator. The ANC implementation uses the
     * activator to deactivate all features when playback starts and to reactivate them when
     * training completes.
     */
    public void startAncTraining(@NonNull Uri path, int level, FeatureActivator activator) {
        checkActiveNoiseCancellationRequest();
        activeNoiseCancellationRequest.startAncTraining(path, level, activator);
    }

    /**
     * isEnable is passed unchanged; the ANC implementation turns it into a mute request with the
     * opposite value.
     */
    public void setAncEnabled(boolean isEnable) {
        checkActiveNoiseCancellationRequest();
        activeNoiseCancellationRequest.setAncEnabled(isEnable);
    }

    /**
     * The level is forwarded untouched. ActiveNoiseCancellationFeature ignores a repeated value
     * and index 0, and reports an out-of-range value as fatal.
     */
    public void setAncLevel(int level) {
        checkActiveNoiseCancellationRequest();
        activeNoiseCancellationRequest.setAncLevel(level);
    }

    private void checkActiveNoiseCancellationRequest() {
        if (activeNoiseCancellationRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "ActiveNoiseCancellationRequest is not set.");
        }
    }

    /**
     * The activator parameter is named request here. The implementation receives the same object
     * that was passed to startAncTraining above.
     */
    public interface ActiveNoiseCancellationRequest {
        void startAncTraining(@NonNull Uri path, int level, FeatureActivator request);

        /**
         * Turns ANC on or off: enabling it requests mute off.
         */
        void setAncEnabled(boolean isEnable);

        /**
         * Requests the setting of an ANC effect level.
         *
         * @param index The ANC level to set in the range of 0 to numberOfLevels - 1.
         */
        void setAncLevel(int index);
    }

    public void setAdaptiveSidetoneRequest(AdaptiveSidetoneRequest request) {
        if (adaptiveSidetoneRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "AdaptiveSidetoneRequest has already been set.");
        }
        adaptiveSidetoneRequest = request;
    }

    /**
     * Index within editable list.
     */
    public void setAdaptiveSidetoneState(int state) {
        checkAdaptiveSidetoneRequest();
        adaptiveSidetoneRequest.setAdaptiveSidetoneState(state);
    }

    /**
     * Index within editable list.
     */
    public void setAdaptiveSidetoneConfiguration(int configuration) {
        checkAdaptiveSidetoneRequest();
        adaptiveSidetoneRequest.setAdaptiveSidetoneConfiguration(configuration);
    }

    private void checkAdaptiveSidetoneRequest() {
        if (adaptiveSidetoneRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "AdaptiveSidetoneRequest is not set.");
        }
    }

    public interface AdaptiveSidetoneRequest {
        /**
         * Index within editable list.
         */
        void setAdaptiveSidetoneState(int state);

        /**
         * Index within editable list.
         */
        void setAdaptiveSidetoneConfiguration(int configuration);
    }

    public void setOffEarDetectRequest(OffEarDetectRequest request) {
        if (offEarDetectRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "OffEarDetectRequest has already been set.");
        }
        offEarDetectRequest = request;
    }

    public void setOffEarDetectEnabled(boolean detectorEnabled) {
        checkOffEarDetectRequest();
        offEarDetectRequest.detectorEnabled(detectorEnabled);
    }

    private void checkOffEarDetectRequest() {
        if (offEarDetectRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "OffEarDetectRequest is not set.");
        }
    }

    /**
     * Single-method interface, so an implementation can be supplied as a lambda or method
     * reference.
     */
    public interface OffEarDetectRequest {
        void detectorEnabled(boolean detectorEnabled);
    }

    public void setDiagnosticPhoneCallRequest(DiagnosticPhoneCallRequest request) {
        if (diagnosticPhoneCallRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "DiagnosticPhoneCallRequest has already been set.");
        }
        diagnosticPhoneCallRequest = request;
    }

    /**
     * Both diagnostic forwards share one handler. DiagnosticPhoneCallFeature turns each flag into
     * a write to both ears.
     */
    public void setPhoneCallMode(boolean phoneCallMode) {
        checkDiagnosticPhoneCallRequest();
        diagnosticPhoneCallRequest.setPhoneCallMode(phoneCallMode);
    }

    public void setSoundclearBypass(boolean soundclearBypass) {
        checkDiagnosticPhoneCallRequest();
        diagnosticPhoneCallRequest.setSoundclearBypass(soundclearBypass);
    }

    private void checkDiagnosticPhoneCallRequest() {
        if (diagnosticPhoneCallRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "DiagnosticPhoneCallRequest is not set.");
        }
    }

    public interface DiagnosticPhoneCallRequest {
        void setPhoneCallMode(boolean enabled);
        void setSoundclearBypass(boolean enabled);
    }

    public void setBinauralRecordingRequest(BinauralRecordingRequest request) {
        if (binauralRecordingRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "BinauralRecordingRequest has already been set.");
        }
        binauralRecordingRequest = request;
    }

    public void setBinauralRecordingEnabled(boolean enabled) {
        checkBinauralRecordingRequest();
        binauralRecordingRequest.enabled(enabled);
    }

    private void checkBinauralRecordingRequest() {
        if (binauralRecordingRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "BinauralRecordingRequest is not set.");
        }
    }

    /**
     * Single-method interface, which lets BinauralRecordingFeature register a method reference.
     */
    public interface BinauralRecordingRequest {
        void enabled(boolean enabled);
    }

    public void setPowerManagementRequest(PowerManagementRequest request) {
        if (powerManagementRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "PowerManagementRequest has already been set.");
        }
        powerManagementRequest = request;
    }

    /**
     * This is the only forward that produces a result: the handler's boolean is returned to the
     * caller unchanged.
     */
    public boolean requestPowerState(int state) {
        checkPowerManagementRequest();
        return powerManagementRequest.requestState(state);
    }

    private void checkPowerManagementRequest() {
        if (powerManagementRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "PowerManagementRequest is not set.");
        }
    }

    public interface PowerManagementRequest {
        boolean requestState(int state);
    }

    public void setRegisterLoggingRequest(RegisterLoggingRequest request) {
        if(registerLoggingRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "RegisterLoggingRequest has already been set.");
        }
        registerLoggingRequest = request;
    }

    public interface RegisterLoggingRequest {}

    public void setPresetsRequest(PresetsRequest request) {
        if (presetsRequest != null) {
            logger.fatal("DriverWhiteRequestHandler", "PresetsRequest has already been set.");
        }
        presetsRequest = request;
    }

    /**
     * The three preset forwards share one handler. savePreset and resetPresets take no arguments,
     * so the handler decides what they act on.
     */
    public void selectPreset(int preset) {
        checkPresetsRequest();
        presetsRequest.selectPreset(preset);
    }

    public void savePreset() {
        checkPresetsRequest();
        presetsRequest.savePreset();
    }

    public void resetPresets() {
        checkPresetsRequest();
        presetsRequest.resetPresets();
    }

    private void checkPresetsRequest() {
        if (presetsRequest == null) {
            logger.fatal("DriverWhiteRequestHandler", "PresetsRequest is not set.");
        }
    }

    public interface PresetsRequest {
        void selectPreset(int preset);
        void savePreset();
        void resetPresets();
    }
}
