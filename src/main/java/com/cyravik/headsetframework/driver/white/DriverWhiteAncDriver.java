/*
 * Drives the headset's ANC, adaptive sidetone, off-ear detection and phone-call features by
 * reading and writing DSP registers through the owning WhiteDriver. onStart registers
 * initialiseTask as a feature listener and starts polling. initialise then builds each feature,
 * pairs it with an update task in the driver's feature map, runs that task once and publishes the
 * headset. Set requests write to the DSP and schedule a poll, but only the update tasks change the
 * feature objects, from what they read back. inPlaybackMode, read once in initialise, decides
 * which features exist, and inTraining makes every set request a no-op while AncTrainer runs.
 */
package com.cyravik.headsetframework.driver.white;

import android.net.Uri;

import com.cyravik.headsetframework.api.ConfigurationStates;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.FeatureActive;
import com.cyravik.headsetframework.api.TrainingState;
import com.cyravik.headsetframework.dispatch.EmptyRunnable;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.impl.ActiveNoiseCancellationImpl;
import com.cyravik.headsetframework.impl.AdaptiveSidetoneImpl;
import com.cyravik.headsetframework.impl.DiagnosticsImpl;
import com.cyravik.headsetframework.impl.OffEarDetectImpl;
import com.cyravik.headsetframework.impl.PhoneCallImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class DriverWhiteAncDriver extends DriverMode {
    /**
     * Adaptive sidetone has one configuration ("Fixed") with two states, so its valid state
     * indices are 0 (Off) and 1 (On); setSidetoneState checks requests against this label count.
     */
    private static final List<ConfigurationStates> defaultStates =
            Collections.unmodifiableList(Collections.singletonList(new ConfigurationStates("Fixed",
                    Arrays.asList("Off", "On"))));
    private ActiveNoiseCancellationImpl ancFeature;
    private OffEarDetectImpl offEarFeature;
    private AdaptiveSidetoneImpl adaptiveSidetoneFeature;
    /**
     * True from onStart until the end of initialise. While it is set, every update method applies
     * the value it reads even when it equals the cached one, so the first reads always reach the
     * feature objects.
     */
    private boolean started = false;
    /**
     * Read once in initialise, before any feature is built; phone call, diagnostics and adaptive
     * sidetone exist only when it is false, and ANC talkthrough is driven only when it is true.
     */
    private boolean inPlaybackMode = false;
    /**
     * Set by enterTrainingMode and cleared by exitTrainingMode; isTrainingBlocked checks it.
     */
    private boolean inTraining = false;
    private PhoneCallImpl phoneCallFeature;
    /**
     * Holds only the features that were actually created, so setFeaturesActive can switch them all
     * off for training and back on afterwards.
     */
    private final List<FeatureActive> features = new ArrayList<>();

    /**
     * Registered as a feature listener in onStart; initialise unregisters it, so setup runs only
     * once per registration.
     */
    private EmptyRunnable initialiseTask = new EmptyRunnable() {
        @Override
        public void run() {
            initialise();
        }
    };

    private EmptyRunnable offEarUpdateTask = new EmptyRunnable() {
        @Override
        public void run() {
            updateOffEarDetect();
        }
    };

    private EmptyRunnable adaptiveSidetoneUpdateTask = new EmptyRunnable() {
        @Override
        public void run() {
            updateAdaptiveSidetone();
        }
    };

    /**
     * Refreshes the cached ANC mute, talkthrough and level from their registers, in that order.
     */
    private EmptyRunnable ancUpdateTask = new EmptyRunnable() {
        @Override
        public void run() {
            updateAncMute();
            updateAncTalkthrough();
            updateAncLevel();
        }
    };

    /**
     * Refreshes the phone-call mode and then the soundclear bypass from their registers.
     */
    private EmptyRunnable phoneCallUpdateTask = new EmptyRunnable() {
        @Override
        public void run() {
            updatePhoneCallMode();
            updateSoundclearBypass();
        }
    };

    DriverWhiteAncDriver(WhiteDriver deviceDriver) {
        super(deviceDriver);
    }

    @Override
    public void onStart() {
        LogHelper.printInfo("DriverWhiteImplA0", "Start");
        started = true;
        // The listener is added before polling starts, so it is in place when polling begins.
        getDriver().addFeatureListener(initialiseTask);
        getDriver().startPolling();
    }

    @Override
    public void onStop() {
        LogHelper.printInfo("DriverWhiteImplA0", "Stop");
        // Polling is cancelled before the driver is released.
        getDriver().cancelPolling();
        getDriver().release();
    }

    private void initialise() {
        LogHelper.printInfo("DriverWhiteImplA0", "initialise");
        // Unregisters itself first, so later listener events do not rebuild the features.
        getDriver().removeFeatureListener(initialiseTask);

        // Polling stays off while the features are built, and this method does not restart it.
        getDriver().cancelPolling();
        // Must be read before the initialise* calls below, because each of them branches on this
        // flag.
        inPlaybackMode = isPlaybackMode();
        LogHelper.printInfo("DriverWhiteImplA0", "mHeadsetIsInPlaybackMode=" + inPlaybackMode);
        applyDeviceInformation();
        initialiseAncFeature();
        initialiseAdaptiveSidetone();
        initialiseOffEarDetect();
        initialiseStateFeature();
        initialiseNotifications();
        getDriver().publishHeadset();

        // Rebuilt only after every feature exists, so it holds the current instances; clearing it
        // first keeps a repeated setup from adding duplicates.
        features.clear();
        features.add(ancFeature);
        features.add(phoneCallFeature);
        features.add(adaptiveSidetoneFeature);
        features.add(offEarFeature);
        // An entry is null when its feature was not created: phone call and adaptive sidetone in
        // playback mode, off-ear detection when its configuration read fails or returns zero, and
        // the firmware update if the driver returns none. The loop below removes one null per pass
        // until remove returns false.
        features.add(getDriver().getFirmwareUpdate());
        //noinspection StatementWithEmptyBody
        while (features.remove(null));

        // From here on, the update methods apply only values that differ from the cached state.
        started = false;
    }

    private void initialiseNotifications() {
        getDriver().createFirmwareUpdate();
        // The firmware update goes into the feature map with an empty task, so it has no register
        // refresh.
        getDriver().getFeatures().put(getDriver().getFirmwareUpdate(), new EmptyRunnable());
    }

    private boolean isPlaybackMode() {
        // Any positive value means playback mode. A failed read returns -1, so it counts as not
        // playback.
        return readRegister(1344044632, -1) > 0;
    }

    /**
     * Takes the first value returned. An empty array yields defaultValue, and every caller passes
     * -1, so a negative result marks a failed read.
     */
    private int readRegister(int register, int defaultValue) {
        int[] values = getDriver().getDspDevice().readRegisters(register, 4);
        return values.length > 0 ? values[0] : defaultValue;
    }

    /**
     * Diagnostics and phone call are built only outside playback mode; in playback mode
     * phoneCallFeature stays null.
     */
    private void initialiseStateFeature() {
        if (inPlaybackMode) {
            return;
        }

        DiagnosticsImpl diagnostics = new DiagnosticsImpl(getDriver().getDispatcher());
        getDriver().getHeadset().setDiagnosticsImpl(diagnostics);
        initialisePhoneCall(diagnostics);
    }

    private void applyDeviceInformation() {
        getDriver().getHeadset().setDeviceInformation(getDriver().getDeviceInformation());
    }

    private void initialiseOffEarDetect() {
        // A negative value (failed read) is logged, and zero returns quietly; either way
        // offEarFeature stays null and is left out of the features list.
        int configValue = readRegister(1344538504, -1);
        if (configValue < 0) {
            LogHelper.printError("DriverWhiteImplA0", "initialiseOffEarDetect: read failed");
            return;
        } else if (configValue == 0) {
            return;
        }

        offEarFeature = new OffEarDetectImpl(getDriver().getDispatcher());
        // Both ears start as off-ear. The immediate offEarUpdateTask.run then reads the real
        // state, and because started is still true, it applies that state even if it is also
        // off-ear.
        offEarFeature.setLeftIsOnEar(false);
        offEarFeature.setRightIsOnEar(false);
        getDriver().getFeatures().put(offEarFeature, offEarUpdateTask);
        getDriver().getHeadset().setOffEarDetect(offEarFeature);
        offEarUpdateTask.run();
    }

    /**
     * Reads both ear registers; if either read fails, neither ear's cached state changes.
     */
    private void updateOffEarDetect() {
        int left, right;

        left = readRegister(1343433736, -1);
        right = readRegister(1344744456, -1);

        LogHelper.printInfo("DriverWhiteImplA0", "updateOffEarDetectOnOffEar");

        if (left < 0 || right < 0) {
            LogHelper.printError("DriverWhiteImplA0", "updateOffEarDetectOnOffEar: read failed");
            return;
        }

        // A set mute bit means the earpiece is off the ear
        boolean isLeftInEar = (left & 0x20) == 0;
        boolean isRightInEar = (right & 0x20) == 0;

        // Example: a left reading of 0x24 has bit 0x20 set, so isLeftInEar is false; 0x04 gives
        // true. Each setter runs only on a change or during initialise.
        if (started || isLeftInEar != offEarFeature.getLeftIsOnEar()) {
            offEarFeature.setLeftIsOnEar(isLeftInEar);
        }
        if (started || isRightInEar != offEarFeature.getRightIsOnEar()) {
            offEarFeature.setRightIsOnEar(isRightInEar);
        }
    }

    private void initialiseAdaptiveSidetone() {
        if (inPlaybackMode) {
            return;
        }

        // Starts at configuration 0 and state 0 (Off); the immediate update task then replaces the
        // state with the register value.
        adaptiveSidetoneFeature = new AdaptiveSidetoneImpl(getDriver().getDispatcher(), defaultStates);
        adaptiveSidetoneFeature.applyConfiguration(0);
        adaptiveSidetoneFeature.applyState(0);
        getDriver().getFeatures().put(adaptiveSidetoneFeature, adaptiveSidetoneUpdateTask);
        getDriver().getHeadset().setAdaptiveSidetoneImpl(adaptiveSidetoneFeature);
        adaptiveSidetoneUpdateTask.run();
    }

    @Override
    public void setSidetoneState(int adaptiveSidetoneState) {
        // Outside playback mode, adaptive sidetone uses the same talkthrough write as ANC
        // talkthrough; see setAncTalkthrough.
        if (isTrainingBlocked()) {
            return;
        }

        if (inPlaybackMode) {
            LogHelper.printFatal("DriverWhiteImplA0", "requestAdaptiveSidetoneState: invalid in playback mode");
        }

        LogHelper.printInfo("DriverWhiteImplA0", "Request AST state is set to %d", adaptiveSidetoneState);
        // The largest valid index is the label count minus one, so with defaultStates any value
        // above 1 is logged as fatal.
        if( adaptiveSidetoneState > getDriver().getHeadset().getAdaptiveSidetone().getStateLabels().size()-1 ) {
            LogHelper.printFatal("DriverWhiteImplA0", "requestAdaptiveSidetoneState: invalid index: " + adaptiveSidetoneState);
        }
        // Only state 1 turns talkthrough on; 0 or any other value writes it off.
        getDriver().getDspDevice().writeTalkthrough(ToggleState.fromBoolean(adaptiveSidetoneState == 1), EarSelection.BOTH);
        // The feature object is not changed here; the next poll's update task reads the register
        // back and sets it.
        getDriver().schedulePoll();
    }

    private boolean isTrainingBlocked() {
        // Every set request passes through here, so each one must arrive on the framework thread.
        getDriver().getDispatcher().assertFrameworkThread();
        if (inTraining) {
            LogHelper.printError("DriverWhiteImplA0", "request while training - ignoring");
            return true;
        }
        return false;
    }

    private void updateAdaptiveSidetone() {
        if (inPlaybackMode) {
            return;
        }

        // This is the same register that updateAncTalkthrough reads. Each of the two methods
        // returns early in the other mode, so only one of them consumes the register.
        int astState = readRegister(1344543944, -1);
        LogHelper.printInfo("DriverWhiteImplA0", "Update AST state is set to %d", astState);

        if (astState < 0) {
            LogHelper.printError("DriverWhiteImplA0", "updateAstState: read failed");
            return;
        }

        // Any positive value maps to state 1 (On), which matches the two-state defaultStates.
        int newState = astState > 0 ? 1 : 0;

        if (started || newState != adaptiveSidetoneFeature.getState()) {
            adaptiveSidetoneFeature.applyState(newState);
        }
    }

    private void initialiseAncFeature() {
        // Mute and level are set to placeholders here and overwritten by the immediate
        // ancUpdateTask.run. Talkthrough is NOT_SUPPORTED outside playback mode because
        // updateAncTalkthrough does nothing then, so the value stays.
        ancFeature = new ActiveNoiseCancellationImpl(getDriver().getDispatcher(), 4);
        ancFeature.setMuted(Enabled.DISABLED);
        ancFeature.setDynamicEq(Enabled.NOT_SUPPORTED);
        ancFeature.setTalkthrough(inPlaybackMode ? Enabled.DISABLED : Enabled.NOT_SUPPORTED);
        ancFeature.setLevel(3);
        ancFeature.setTrainingState(new TrainingState(Enabled.DISABLED));
        getDriver().getFeatures().put(ancFeature, ancUpdateTask);
        getDriver().getHeadset().setActiveNoiseCancellationImpl(ancFeature);
        ancUpdateTask.run();
    }

    @Override
    public void setAncMuted(boolean isMuted) {
        if (isTrainingBlocked()) {
            return;
        }

        // The write is skipped when the cached feature already matches; that cache changes only
        // when an update task reads the register.
        boolean currentMuteState = ancFeature.getMuted().toBoolean();
        if (isMuted == currentMuteState) {
            return;
        }

        LogHelper.printInfo("DriverWhiteImplA0", "Request ANC mute is set to %b", isMuted);
        getDriver().getDspDevice().setAncMute(ToggleState.fromBoolean(isMuted), EarSelection.BOTH);
        getDriver().schedulePoll();
    }

    @Override
    public void setAncTalkthrough(boolean isEnabled) {
        if (isTrainingBlocked()) {
            return;
        }

        // Talkthrough is controlled here only in playback mode. Outside it, the same register is
        // driven through setSidetoneState as adaptive sidetone.
        if (!inPlaybackMode) {
            LogHelper.printFatal("DriverWhiteImplA0", "requestActiveNoiseCancellationTalkthroughEnabled: invalid in phonecall mode");
        }

        // Same check as setAncMuted: no write when the cached talkthrough state already matches.
        boolean currentTalkthroughState = ancFeature.getTalkthrough().toBoolean();
        if (isEnabled == currentTalkthroughState) {
            return;
        }

        LogHelper.printInfo("DriverWhiteImplA0", "Request ANC talkthrough is set to %b", isEnabled);
        getDriver().getDspDevice().writeTalkthrough(ToggleState.fromBoolean(isEnabled), EarSelection.BOTH);
        getDriver().schedulePoll();
    }

    @Override
    public void setAncLevel(int level) {
        if (isTrainingBlocked()) {
            return;
        }

        int currentLevel = ancFeature.getLevel();
        if (level == currentLevel) {
            return;
        }

        LogHelper.printInfo("DriverWhiteImplA0", "Request ANC level changed to %d", level);
        //Reversing preset selection
        getDriver().getDspDevice().setAncLevel(4 - level - 1, EarSelection.BOTH);
        getDriver().schedulePoll();
    }

    @Override
    public void startAncTraining(Uri trainingUri, int trainingLevel) {
        if(trainingUri == null) {
            LogHelper.printError("DriverWhiteImplA0", "Expected a media path to be provided for training");
        }
        if (isTrainingBlocked()) {
            return;
        }
        LogHelper.printInfo("DriverWhiteImplA0", "request start training");

        // Training mode is entered before the trainer runs: features are deactivated, polling
        // stops and further requests are refused. AncTrainer receives onTrainingFinished to undo
        // this.
        enterTrainingMode();
        new AncTrainer(getDriver(), ancFeature, trainingUri, trainingLevel, this::onTrainingFinished).run();
    }

    private void enterTrainingMode() {
        LogHelper.printInfo("DriverWhiteImplA0", "enter Training Mode");
        inTraining = true;
        getDriver().cancelPolling();
        setFeaturesActive(false);
    }

    /**
     * Before initialise has run, the list is empty and this does nothing.
     */
    private void setFeaturesActive(boolean active) {
        for (FeatureActive feature : features) {
            feature.setIsActive(active);
        }
    }

    private void onTrainingFinished() {
        LogHelper.printInfo("DriverWhiteImplA0", "trainingFinished");
        exitTrainingMode();
    }

    /**
     * Reverses enterTrainingMode, but resumes with a single schedulePoll rather than startPolling.
     */
    private void exitTrainingMode() {
        LogHelper.printInfo("DriverWhiteImplA0", "exitTrainingMode");
        inTraining = false;
        setFeaturesActive(true);
        getDriver().schedulePoll();
    }

    private void updateAncMute() {
        int ancConfig9 = readRegister(1344536888, -1);
        if (ancConfig9 < 0) {
            LogHelper.printError("DriverWhiteImplA0", "updateAncMute: read failed");
            return;
        }

        // Any positive register value counts as muted.
        Enabled isMuted = (ancConfig9 > 0 ? Enabled.ENABLED : Enabled.DISABLED);

        if (started || isMuted != ancFeature.getMuted()) {
            ancFeature.setMuted(isMuted);
        }
    }

    private void updateAncTalkthrough() {
        if (!inPlaybackMode) {
            return;
        }

        int astState = readRegister(1344543944, -1);

        if (astState < 0) {
            LogHelper.printError("DriverWhiteImplA0", "updateAncTalkthrough: read failed");
            return;
        }
        Enabled isTalkthrough = (astState > 0 ? Enabled.ENABLED : Enabled.DISABLED);

        if (started || isTalkthrough != ancFeature.getTalkthrough()) {
            ancFeature.setTalkthrough(isTalkthrough);
        }
    }

    private void updateAncLevel() {
            int ancLevelValue = readRegister(1344542540, -1);

            // The range check also rejects a failed read (-1). Example: a raw value of 1 gives
            // level 2.
            if ((ancLevelValue >= 0) && (ancLevelValue <= 3)) {
                //Reverse preset selection
                int ancLevel = 4 - ancLevelValue - 1;
                if (started || ancLevel != ancFeature.getLevel()) {
                    ancFeature.setLevel(ancLevel);
                    LogHelper.printInfo("DriverWhiteImplA0", "ANC ancLevel has been changed to %d", ancLevel);
                }
            } else {
                LogHelper.printError("DriverWhiteImplA0", "updateAncLevel: read Level failed. Value returned=" + ancLevelValue + ", " +
                        "expected value between 0 and 3");
            }
    }

    private void initialisePhoneCall(DiagnosticsImpl diagnostics) {
        // Reached only through initialiseStateFeature, which has already returned in playback
        // mode.
        if (inPlaybackMode) {
            LogHelper.printFatal("DriverWhiteImplA0", "initialisePhonecall: invalid in playback mode");
        }

        phoneCallFeature = new PhoneCallImpl(getDriver().getDispatcher());
        phoneCallFeature.setPhoneCall(Enabled.DISABLED);
        phoneCallFeature.setSoundclearBypass(Enabled.DISABLED);
        // Unlike the other features, its update task is not run here, so both values stay DISABLED
        // until that task first runs.
        getDriver().getFeatures().put(phoneCallFeature, phoneCallUpdateTask);

        getDriver().getHeadset().setPhoneCallImpl(phoneCallFeature);
    }

    @Override
    public void setPhoneCall(boolean isPhoneCallEnabled) {
        if (isTrainingBlocked()) {
            return;
        }

        if (inPlaybackMode) {
            LogHelper.printFatal("DriverWhiteImplA0", "requestPhoneCallEnabled: invalid in playback mode");
        }

        // No write when the cached phone-call state already matches the request.
        boolean currentPhoneCallState = phoneCallFeature.getPhoneCall().toBoolean();
        if (isPhoneCallEnabled == currentPhoneCallState) {
            return;
        }

        LogHelper.printInfo("DriverWhiteImplA0", "Request Phone Call Mode is set to %b", isPhoneCallEnabled);
        getDriver().getDspDevice().setPhoneCallMode(ToggleState.fromBoolean(isPhoneCallEnabled), EarSelection.BOTH);
        getDriver().schedulePoll();
    }

    @Override
    public void setSoundclearBypass(boolean isSoundclearBypassEnabled) {
        if (isTrainingBlocked()) {
            return;
        }

        if (inPlaybackMode) {
            LogHelper.printFatal("DriverWhiteImplA0",
                    "requestSoundclearBypassEnabled: invalid in playback mode");
        }

        // No write when the cached bypass state already matches the request.
        boolean currentSoundclearBypassState = phoneCallFeature.getSoundclearBypass()
                .toBoolean();
        if (isSoundclearBypassEnabled == currentSoundclearBypassState) {
            return;
        }

        LogHelper.printInfo("DriverWhiteImplA0", "Request Soundclear Bypass is set to %b", isSoundclearBypassEnabled);
        getDriver().getDspDevice().setSoundclearBypass(ToggleState.fromBoolean(isSoundclearBypassEnabled), EarSelection.BOTH);
        getDriver().schedulePoll();
    }

    private void updatePhoneCallMode() {
        // Any positive value means phone-call mode is on; every successful read is logged.
        int phoneCallFeatureConfiguration5 = readRegister(1343266232, -1);
        if (phoneCallFeatureConfiguration5 < 0) {
            LogHelper.printError("DriverWhiteImplA0", "updatePhoneCallModeStartEnd: read failed");
            return;
        }

        Enabled isPhoneCall = (phoneCallFeatureConfiguration5 > 0 ? Enabled.ENABLED : Enabled.DISABLED);

        LogHelper.printInfo("DriverWhiteImplA0", "Update Phone Call mode to %b", isPhoneCall.toBoolean());
        if (started || isPhoneCall != phoneCallFeature.getPhoneCall()) {
            phoneCallFeature.setPhoneCall(isPhoneCall);
        }
    }

    private void updateSoundclearBypass() {
        // Any positive value means the bypass is enabled; a negative value is a failed read and
        // leaves the cache unchanged.
        int di = readRegister(1343227864, -1);
        if (di < 0) {
            LogHelper.printError("DriverWhiteImplA0", "updateScvBypass: read failed");
            return;
        }

        Enabled isBypass = (di > 0 ? Enabled.ENABLED : Enabled.DISABLED);

        LogHelper.printInfo("DriverWhiteImplA0", "Update Sound Clear bypass to %b", isBypass.toBoolean());
        if (started || isBypass != phoneCallFeature.getSoundclearBypass()) {
            phoneCallFeature.setSoundclearBypass(isBypass);
        }
    }

    @Override
    public boolean isReady() {
        // Always reports ready, even before initialise has run.
        return true;
    }

}
