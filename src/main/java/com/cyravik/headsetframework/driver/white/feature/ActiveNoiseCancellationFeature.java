/*
 * Keeps the headset's active noise cancellation state in an ActiveNoiseCancellationImpl model that
 * matches the device, and turns driver requests into device writes. attachDevice sizes the model
 * from the device's effect-control count, sets defaults, and then reads mute and level.
 * Notifications re-read these later, and each request writes through deviceReader and then
 * re-reads the device rather than trusting the requested value. Model levels are inverted relative
 * to device levels, so invertLevel is applied on both read and write. Training runs a
 * OneShotForceTrainer and asks the caller's FeatureActivator to deactivate all features; the
 * trainer's completion callback reactivates them.
 */
package com.cyravik.headsetframework.driver.white.feature;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.TrainingState;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler;
import com.cyravik.headsetframework.impl.ActiveNoiseCancellationImpl;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveStatus;
import com.cyravik.headsetframework.hvci.NotificationType;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class ActiveNoiseCancellationFeature extends FeatureBase {
    /**
     * FeatureActivator is used to allow cross-feature requests to perform a simple
     * disabling/enabling of all features (for example, during training).
     */
    public interface FeatureActivator {
        void activateAllFeatures(boolean active);
    }

    /**
     * Created in attachDevice. setActive, isActive, the update methods and the request paths all
     * dereference it, so attachDevice must run first.
     */
    private ActiveNoiseCancellationImpl ancModel;

    /**
     * Holds the trainer from the latest accepted training start, or null if the last start failed.
     * Training update notifications only log while it is null.
     */
    private OneShotForceTrainer trainingTask;
    private FrameworkSession device;
    /**
     * Total number of levels. attachDevice sets it to the effect-control count plus two after a
     * good read, and to 1 after a failed read. invertLevel and the range check in updateLevel
     * depend on it.
     */
    private int levelCount = 0;

    public ActiveNoiseCancellationFeature(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession device) {
        this.device = device;
        // Worked example: a NUM_EFFECT_CONTROL read of 3 gives 4 from readNumberOfDspLevels and a
        // levelCount of 5, meaning levels 0 to 4. A failed read gives 0, so there is a single
        // level.
        levelCount = readNumberOfDspLevels() + 1;
        ancModel = new ActiveNoiseCancellationImpl(device, levelCount);
        // Starts at the top model level, which invertLevel maps to device level 0. update() below
        // replaces it with the level read from the device if that value is in range.
        ancModel.setLevel(levelCount - 1);
        ancModel.setMuted(Enabled.DISABLED);
        ancModel.setDynamicEq(Enabled.NOT_SUPPORTED);
        ancModel.setTalkthrough(Enabled.NOT_SUPPORTED);
        ancModel.setTrainingState(new TrainingState(Enabled.DISABLED));
        deviceState.setActiveNoiseCancellationImpl(ancModel);
        update();
    }

    @Override
    public void update() {
        updateMute();
        updateLevel();
    }

    @Override
    protected void subscribeEvents() {
        // All three ANC state notifications only re-read the mute primitive; level changes and
        // training updates have their own listeners.
        eventRegistry.addNotificationListener(NotificationType.ANTINOISE_STATE_CHANGED, this::updateMute);
        eventRegistry.addNotificationListener(NotificationType.LEFT_ANC_CHANGED, this::updateMute);
        eventRegistry.addNotificationListener(NotificationType.RIGHT_ANC_CHANGED, this::updateMute);
        eventRegistry.addNotificationListener(NotificationType.ANC_LEVEL_CHANGED, this::updateLevel);
        eventRegistry.addNotificationListener(NotificationType.ONE_SHOT_TRAIN_UPDATE, this::handleForceTrainStatusChange);
    }

    @Override
    public void setActive(boolean active) {
        ancModel.setIsActive(active);
    }

    public boolean isActive() {
        return ancModel.getIsActive();
    }

    @Override
    protected void registerRequests() {
        requestHandler.setActiveNoiseCancellationRequest(new DriverWhiteRequestHandler.ActiveNoiseCancellationRequest() {
            @Override
            public void startAncTraining(@NonNull Uri path, int level, FeatureActivator request) {
                ActiveNoiseCancellationFeature.this.startTraining(path, level, request);
            }

            @Override
            public void setAncEnabled(boolean isEnable) {
                // Enabling ANC means clearing mute, hence the negation.
                ActiveNoiseCancellationFeature.this.requestMute(!isEnable);
            }

            @Override
            public void setAncLevel(int index) {
                ActiveNoiseCancellationFeature.this.requestLevel(index);
            }
        });
    }

    /**
     * Each training update notification advances the current trainer one step through trainOnce.
     */
    private void handleForceTrainStatusChange() {
        logger.info("ActiveNoiseCancellationWhite", "onDspForceTrainStatusChange");
        if (trainingTask == null) {
            return;
        }

        trainingTask.trainOnce();
    }

    private void updateMute() {
        logger.info("ActiveNoiseCancellationWhite", "updateMute");
        Enabled enabled = Enabled.fromBoolean(isMuteRequested());
        ancModel.setMuted(enabled);
    }

    /**
     * @return Returns true if a mute request is currently in effect.
     */
    private boolean isMuteRequested() {
        return deviceReader.isPrimitiveEnabled(PrimitiveId.ANC_MUTE);
    }

    /**
     * @param isMuteRequested Set to true to activate mute.
     */
    private void requestMute(boolean isMuteRequested) {
        // Requests are ignored while the feature is inactive. They are also ignored when the model
        // already holds the requested value, so no redundant write reaches the device.
        if (!isActive()) {
            return;
        }

        if (isMuteRequested == ancModel.getMuted().toBoolean()) {
            return;
        }

        logger.info("ActiveNoiseCancellationWhite", "Request ANC mute is set to %b", isMuteRequested);
        // Both ears are written together. The model is then refreshed from the device rather than
        // set directly, so it reflects the state the headset reports.
        deviceReader.setAncMute(ToggleState.fromBoolean(isMuteRequested), EarSelection.BOTH);

        updateMute();
    }

    /**
     * A negative read is treated as a failure and yields 0; otherwise one is added to the raw
     * value.
     */
    private int readNumberOfDspLevels() {
        int result = deviceReader.readPrimitive(PrimitiveId.NUM_EFFECT_CONTROL);
        if (result < 0) {
            logger.error("ActiveNoiseCancellationWhite", "readNumberOfDspLevels: read failed");
            result = 0;
        }
        else {
            result += 1;
        }

        return result;
    }

    private void updateLevel() {
        logger.info("ActiveNoiseCancellationWhite", "updateLevel");
        // The larger channel reading is inverted into model terms: with levelCount 5, a device
        // reading of 1 becomes model level 3. Out-of-range results are logged as errors and leave
        // the model unchanged.
        int level = invertLevel(readAncLevel());
        if ((level < 0) || (level > levelCount - 1)) {
            logger.error("ActiveNoiseCancellationWhite",
                    "updateLevel: read level failed. Value returned=" + level + ", expected value between 0 and " + (levelCount - 1));
        }
        else {
            ancModel.setLevel(level);
        }
    }

    private int readAncLevel() {
        PrimitiveStatus primitiveStatus = deviceReader.readPrimitiveStatus(PrimitiveId.ANC_EFFECT_LEVEL);
        int left = primitiveStatus.getLeftChannel();
        int right = primitiveStatus.getRightChannel();
        logger.info("ActiveNoiseCancellationWhite", "readAncLevel, left=" + left + " right=" + right);
        // Taking the maximum lets one value stand for both ears when their readings differ.
        return Math.max(left, right);
    }

    private void requestLevel(int index) {
        if (!isActive()) {
            return;
        }

        if (index == ancModel.getLevel()) {
            return;
        }

        // The range check uses the model's level count and reports through fatal. The checks below
        // run only if fatal returns.
        if ((index < 0) || (index > ancModel.getNumberOfLevels() - 1)) {
            // Request out of bounds
            logger.fatal("ActiveNoiseCancellationWhite", "Request ANC Level out of bounds %d", index);
        }

        // Requests for model level 0 are dropped without a log. After inversion, model level 0
        // corresponds to the highest device value.
        if (index == 0) { // don't allow request to put at level 0
            return;
        }

        logger.info("ActiveNoiseCancellationWhite", "Request ANC level changed to %d", index);
        // With levelCount 5, model index 3 is written as device level 1. updateLevel then re-reads
        // and re-inverts the value to confirm it.
        index = invertLevel(index);

        deviceReader.setAncLevel(index, EarSelection.BOTH);
        updateLevel();
    }

    /**
     * Returns null when the trainer refuses to start, so the caller skips playback and leaves the
     * features active.
     */
    private OneShotForceTrainer createTrainingTask(@NonNull Uri path, int offset, Runnable onComplete) {
        OneShotForceTrainer task = new OneShotForceTrainer(device, deviceReader, logger, ancModel, path, offset, onComplete);
        if (!task.startTraining()) {
            return null;
        }

        return task;
    }

    private void startTraining(@NonNull Uri path, int offset, FeatureActivator request) {
        if (!isActive()) {
            return;
        }

        // The onComplete callback reactivates all features through the same activator, pairing
        // with the deactivation below. The request's level argument arrives here as offset.
        trainingTask = createTrainingTask(path, offset, () -> activateFeatures(request));
        if (trainingTask == null) {
            return;
        }

        // Playback starts before the features are deactivated. If the start had failed, the method
        // would have returned earlier and left the features untouched.
        trainingTask.startPlayback();
        request.activateAllFeatures(false);
    }

    private static void activateFeatures(FeatureActivator request) {
        request.activateAllFeatures(true);
    }

    /**
     * @param levelIdx Index to be inverted.
     * @return Returns the inverted levelIdx within the number of levels.
     */
    private int invertLevel(int levelIdx) {
        // The mapping is its own inverse: applying it twice returns the input, which lets one
        // method serve both reads and writes.
        return (levelCount - 1) - levelIdx;
    }
}
