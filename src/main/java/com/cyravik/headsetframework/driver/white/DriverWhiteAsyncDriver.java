/*
 * Runs the headset features as a list of FeatureBase objects that share one FeatureContext, with
 * DSP notifications delivered asynchronously. onStart builds and attaches that list, registers the
 * firmware update, enables async notifications and publishes the headset. onReset posts
 * processNotifications to the framework thread, which passes notification types to
 * DriverWhiteNotificationHandler and custom action IDs to CustomActionsImpl. Most caller requests
 * are forwarded to DriverWhiteRequestHandler only after isRequestBlocked checks the training and
 * power state.
 */
package com.cyravik.headsetframework.driver.white;

import android.net.Uri;

import com.cyravik.headsetframework.dispatch.DefaultLogger;
import com.cyravik.headsetframework.dispatch.EmptyRunnable;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.dispatch.Logger;
import com.cyravik.headsetframework.driver.white.feature.ActiveNoiseCancellationFeature;
import com.cyravik.headsetframework.driver.white.feature.AdaptiveSidetoneFeature;
import com.cyravik.headsetframework.driver.white.feature.BinauralRecordingFeature;
import com.cyravik.headsetframework.driver.white.feature.DiagnosticPhoneCallFeature;
import com.cyravik.headsetframework.driver.white.feature.FeatureBase;
import com.cyravik.headsetframework.driver.white.feature.FeatureContext;
import com.cyravik.headsetframework.driver.white.feature.HearingAugmentationFeature;
import com.cyravik.headsetframework.driver.white.feature.OffEarDetectFeature;
import com.cyravik.headsetframework.driver.white.feature.PowerManagementFeature;
import com.cyravik.headsetframework.driver.white.feature.PresetsFeature;
import com.cyravik.headsetframework.driver.white.feature.RegisterLogger;
import com.cyravik.headsetframework.hvci.DspInfoCommand;
import com.cyravik.headsetframework.hvci.HvciNotificationHandler;
import com.cyravik.headsetframework.impl.CustomActionsImpl;
import com.cyravik.headsetframework.impl.DiagnosticsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DriverWhiteAsyncDriver extends DriverMode {

    /**
     * Features in the order createActions adds them; attachDevice, setActive and update all visit
     * them in this order.
     */
    private final List<FeatureBase> actions = new ArrayList<>();

    private final Logger logger;
    private final DriverWhiteRequestHandler featureController;
    private CustomActionsImpl customActionNotifier;
    private final DriverWhiteNotificationHandler notificationHandler;

    /**
     * The notification handler is created here, before createActions, so every feature's context
     * shares this one instance.
     */
    DriverWhiteAsyncDriver(WhiteDriver deviceDriver, DriverWhiteRequestHandler featureController, Logger logger) {
        super(deviceDriver);
        this.logger = logger;
        this.featureController= featureController;
        notificationHandler = new DriverWhiteNotificationHandler(logger);
    }

    /**
     * Uses a DefaultLogger for the driver and a separate DefaultLogger for the request handler.
     */
    DriverWhiteAsyncDriver(WhiteDriver deviceDriver) {
        this(deviceDriver, new DriverWhiteRequestHandler(new DefaultLogger()), new DefaultLogger());
    }

    /**
     * All features share one FeatureContext. HearingAugmentationFeature is given the same ANC instance
     * that is in the list. List order is the order used by attachDevice, setActive and update.
     */
    private void createActions() {
        FeatureContext context = new FeatureContext(getDriver().getDspDevice(), getDriver().getHeadset(),
                                                    notificationHandler, featureController, logger);

        if("release".equals("debug")) {
            DiagnosticsImpl diagnostics = new DiagnosticsImpl(getDriver().getDispatcher());
            getDriver().getHeadset().setDiagnosticsImpl(diagnostics);
        }

        ActiveNoiseCancellationFeature anc = new ActiveNoiseCancellationFeature(context);
        actions.add(anc);
        actions.add(new HearingAugmentationFeature(context, anc));
        actions.add(new AdaptiveSidetoneFeature(context));
        actions.add(new OffEarDetectFeature(context));
        actions.add(new BinauralRecordingFeature(context));
        actions.add(new DiagnosticPhoneCallFeature(context));
        // PowerManagementFeature receives refreshActions, so it can make every feature re-read its
        // state.
        actions.add(new PowerManagementFeature(context, this::refreshActions));
        actions.add(new RegisterLogger(context));
        actions.add(new PresetsFeature(context));
    }

    @Override
    public void onStart() {
        logger.info("DriverWhiteImplA1", "Start");
        // The feature list must exist before the attach loop below and before setActionsActive or
        // refreshActions can reach any feature.
        createActions();

        applyDeviceInformation();
        initialiseCustomActionNotifier();

        for (FeatureBase action : actions) {
            // Each feature is attached to the framework dispatcher in list order.
            action.attachDevice(getDriver().getDispatcher());
        }

        registerNotificationTask();

        // Async notifications are enabled only after every feature is attached and the firmware
        // update is registered, and the headset is published last.
        startAsyncNotifications();
        getDriver().publishHeadset();
    }

    @Override
    public void onStop() {
        // Async notifications are switched off before the base class stop runs.
        stopAsyncNotifications();
        super.onStop();
    }

    private void initialiseCustomActionNotifier() {
        customActionNotifier = new CustomActionsImpl(getDriver().getDispatcher());
        getDriver().getHeadset().setCustomActionsImpl(customActionNotifier);
    }

    private void startAsyncNotifications() {
        logger.info("DriverWhiteImplA1", "startAsyncNotifications on");
        getDriver().getDspDevice().setAsyncNotificationsEnabled(true);
    }

    private void stopAsyncNotifications() {
        logger.info("DriverWhiteImplA1", "stopAsyncNotifications on");
        getDriver().getDspDevice().setAsyncNotificationsEnabled(false);
    }

    @Override
    public void onReset() {
        // Posted rather than called directly, because processNotifications asserts it is on the
        // framework thread.
        getDriver().getDispatcher().getFrameworkThread().post(this::processNotifications);
    }

    private void processNotifications() {
        getDriver().getDispatcher().assertFrameworkThread();
        logger.info("DriverWhiteImplA1", "processNotifications");
        // The snapshot carries the set of notification types that fired and any custom action IDs.
        HvciNotificationHandler.Snapshot snapshot = getDriver().getDspDevice().readNotifications();

        // Notification listeners run first; custom actions are then forwarded one by one in the
        // snapshot's order.
        notificationHandler.dispatchNotifications(snapshot.getNotifications());
        for (Integer actionId : snapshot.getCustomActionIds()) {
            logger.info("DriverWhiteImplA1", "Processing Custom Action Notification %d", actionId);
            customActionNotifier.notifyReceiveCustomAction(actionId);
        }
    }

    private void registerNotificationTask() {
        getDriver().createFirmwareUpdate();
        // The firmware update is registered only when the driver created one.
        if (getDriver().getFirmwareUpdate() != null) {
            getDriver().getFeatures().put(getDriver().getFirmwareUpdate(), new EmptyRunnable());
        }
    }

    private void applyDeviceInformation() {
        getDriver().getHeadset().setDeviceInformation(getDriver().getDeviceInformation());
    }

    private void setActionsActive(boolean active) {
        for (FeatureBase action : actions) {
            action.setActive(active);
        }
    }

    /**
     * Makes each feature re-read its state in list order; PowerManagementFeature holds this as its
     * refresh callback.
     */
    private void refreshActions() {
        for (FeatureBase action : actions) {
            action.update();
        }
    }

    @Override
    public Map<DspInfoCommand.DspInfoKey, Integer> loadRomMap() {
        return getDriver().getDspDevice().readDspInfo();
    }

    @Override
    public void startAncTraining(Uri trainingUri, int trainingLevel) {
        if (trainingUri == null) {
            LogHelper.printError("DriverWhiteImplA1", "Expected a media path to be provided for training");
            return;
        }
        // Training starts only if the training and power checks pass.
        if (isRequestBlocked()) {
            return;
        }

        // setActionsActive is passed to the request handler so that it can switch all features on
        // or off.
        featureController.startAncTraining(trainingUri, trainingLevel, this::setActionsActive);
    }

    @Override
    public void setPhoneCall(boolean enabled) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setPhoneCallMode(enabled);
    }

    @Override
    public void setSoundclearBypass(boolean muted) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setSoundclearBypass(muted);
    }

    @Override
    public void setHearingAugmentationConfiguration(int gain) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setHearingAugmentationLevel(gain);
    }

    @Override
    public void setHearingAugmentationState(int gainPreset) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setHearingAugmentationMode(gainPreset);
    }

    @Override
    public void setSidetoneState(int state) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setAdaptiveSidetoneState(state);
    }

    @Override
    public void setSidetoneConfiguration(int config) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setAdaptiveSidetoneConfiguration(config);

    }

    @Override
    public void setAncMuted(boolean mute) {
        if (isRequestBlocked()) {
            return;
        }
        // The request handler takes an enabled flag, so mute is inverted: mute true sends false.
        featureController.setAncEnabled(!mute);

    }

    @Override
    public void setAncLevel(int preset) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setAncLevel(preset);

    }

    @Override
    public void setOffEarDetectEnabled(boolean bypassState) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setOffEarDetectEnabled(bypassState);

    }

    @Override
    public void setBinauralRecordingEnabled(boolean enabled) {
        if (isRequestBlocked()) {
            return;
        }
        featureController.setBinauralRecordingEnabled(enabled);

    }

    @Override
    public void setPowerState(int balance) {
        // Only the training check applies here; going through isRequestBlocked would first call
        // requestPowerState(0) before the requested value.
        if (isTraining()) {
            return;
        }
        featureController.requestPowerState(balance);
    }

    private boolean isRequestBlocked() {
        // Short-circuits, so the power request is not made while training. If requestPowerState(0)
        // returns false, the request is blocked.
        return isTraining()
                || !featureController.requestPowerState(0);
    }

    private boolean isTraining() {
        getDriver().getDispatcher().assertFrameworkThread();
        //noinspection SimplifiableIfStatement
        if (getDriver().getHeadset().getActiveNoiseCancellation().getTrainingState().isTraining()) {
            logger.error("DriverWhiteImplA1", "request while training - ignoring");
            return true;
        }

        return false;
    }

    @Override
    public void setPreset(int preset) {
        // setPreset, removeCustomForceTrain and requestForceTrainStatus forward without the
        // training or power checks.
        featureController.selectPreset(preset);
    }

    @Override
    public void removeCustomForceTrain() {
        featureController.savePreset();
    }

    @Override
    public void requestForceTrainStatus() {
        featureController.resetPresets();
    }
}
