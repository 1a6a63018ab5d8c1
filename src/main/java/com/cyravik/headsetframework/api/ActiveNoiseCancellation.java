package com.cyravik.headsetframework.api;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Getters read state under the object lock. request* methods post the driver call to the framework
 * thread and return at once; getters keep the old value until a protected setter runs.
 */
public class ActiveNoiseCancellation extends FeatureActive {
    /**
     * Volume passed to the driver when the caller gives none, for both the built-in and the Uri
     * training requests.
     */
    public static final int DEFAULT_FORCE_TRAIN_VOLUME = -1;

    private int level = 0;
    private Enabled muted = Enabled.NOT_SUPPORTED;
    private Enabled dynamicEq = Enabled.NOT_SUPPORTED;
    private Enabled talkthrough = Enabled.NOT_SUPPORTED;
    /**
     * Starts NOT_SUPPORTED so listeners never see a null training state before the device reports
     * one.
     */
    private TrainingState trainingState = new TrainingState(Enabled.NOT_SUPPORTED);

    private List<ActiveNoiseCancellation.Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean driverActive = false;

    private int levels;

    public interface Listener {
        void didUpdateActiveNoiseCancellation(ActiveNoiseCancellation anc);
    }

    protected ActiveNoiseCancellation(FrameworkSession frameworkSession, int levels) {
        super(frameworkSession);
        this.levels = levels;
    }

    /**
     * Add a listener and notify when the state of ANC changes
     */
    public void addListener(ActiveNoiseCancellation.Listener l) {
        // Adding notifies every listener, the new one included, with the current state, then
        // schedules the monitoring check.
        if (listeners.contains(l)) {
            LogHelper.printFatal("ActiveNoiseCancellation", "Listener has already been added");
        }
        listeners.add(l);
        sendDidUpdate();

        scheduleListenerCheck();
    }

    /**
     * Remove a previously added listener
     */
    public void removeListener(ActiveNoiseCancellation.Listener l) {
        // Removing the last listener leads to stopMonitoring on the framework thread.
        listeners.remove(l);

        scheduleListenerCheck();
    }

    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
    }

    /**
     * Runs on the worker thread and iterates a snapshot of the listener list.
     */
    private void notifyListeners() {
        for (ActiveNoiseCancellation.Listener l : listeners) {
            l.didUpdateActiveNoiseCancellation(this);
        }
    }

    /**
     * The count is taken now, on the caller's thread, and acted on later on the framework thread.
     * driverActive is touched only in updateDriverState, so each transition calls the driver once:
     * 0 to 1 listener starts monitoring, 1 to 2 does nothing, back to 0 stops.
     */
    private void scheduleListenerCheck() {
        int numberOfListeners = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverState(numberOfListeners));
    }

    private void updateDriverState(int numberOfListeners) {
        if (numberOfListeners > 0) {
            if (!driverActive) {
                driverActive = true;
                mDriver.startFastPolling(this);
            }
        } else { /* numberOfListeners == 0 */
            if (driverActive) {
                driverActive = false;
                mDriver.stopFastPolling(this);
            }
        }
    }

    /**
     * Gives the number of Active Noise Cancellation levels supported by the device.
     *
     * @return Number of selectable levels
     */
    public int getNumberOfLevels() {
        return levels;
    }

    public synchronized Enabled getMuted() {
        return muted;
    }

    protected synchronized void setMuted(Enabled muted) {
        this.muted = muted;
        sendDidUpdate();
    }

    /**
     * Request the device to enter the muted state of ANC
     *
     @param muted yes/no
     */
    public void requestMuted(final Enabled muted) {
        // Does not change muted here; getMuted returns the old value until setMuted is called.
        mFrameworkSession.getFrameworkThread().post(() -> applyMuted(muted));
    }

    private void applyMuted(Enabled enabled) {
        mDriver.setAncMuted(enabled.toBoolean());
    }

    public synchronized Enabled getDynamicEq() {
        return dynamicEq;
    }

    protected synchronized void setDynamicEq(Enabled dynamicEq) {
        this.dynamicEq = dynamicEq;
        sendDidUpdate();
    }

    /**
     * Request the device to activate or deactivate DynamicEQ
     *
     * @param dynamicEq iff true, dynamic eq is activated
     */
    public void requestDynamicEq(final Enabled dynamicEq) {
        mFrameworkSession.getFrameworkThread().post(() -> applyDynamicEq(dynamicEq));
    }

    private void applyDynamicEq(Enabled enabled) {
        mDriver.setDynamicEqEnabled(enabled.toBoolean());
    }

    public synchronized Enabled getTalkthrough() {
        return talkthrough;
    }

    protected synchronized void setTalkthrough(Enabled talkthrough) {
        this.talkthrough = talkthrough;
        sendDidUpdate();
    }

    /**
     * Request the device to enter talkthrough
     *
     @param talkthrough yes/no
     */
    public void requestTalkthrough(final Enabled talkthrough) {
        mFrameworkSession.getFrameworkThread().post(() -> applyTalkthrough(talkthrough));
    }

    private void applyTalkthrough(Enabled enabled) {
        mDriver.setAncTalkthrough(enabled.toBoolean());
    }

    /**
     * Get the current level of ANC.
     *
     * @return Current level of ANC
     */
    public synchronized int getLevel() {
        return level;
    }

    protected synchronized void setLevel(int level) {
        this.level = level;
        sendDidUpdate();
    }

    /**
     * Set ANC level.
     * Range of level can be queried with {@link ActiveNoiseCancellation#getNumberOfLevels()}
     *
     * @param level Level to select
     */
    public void requestLevel(final int level) {
        // level is not checked against getNumberOfLevels here; it reaches the driver as given.
        mFrameworkSession.getFrameworkThread().post(() -> applyLevel(level));
    }

    private void applyLevel(int level) {
        mDriver.setAncLevel(level);
    }

    /**
     * Get information about what the headset learnt during training.
     *
     * @return Information about what the headset learned
     */
    public synchronized TrainingState getTrainingState() {
        return trainingState;
    }

    /**
     * Listeners are notified first, then Presets is asked to refresh force-train status. A missing
     * service, headset or Presets skips the refresh.
     */
    protected synchronized void setTrainingState(TrainingState trainingState) {
        this.trainingState = trainingState;
        sendDidUpdate();

        HeadsetService headsetService = mFrameworkSession.getHeadsetService();
        if (headsetService != null && headsetService.getHeadset() != null) {
            Presets presets = mFrameworkSession.getHeadsetService().getHeadset().getPresets();
            if (presets != null) {
                presets.requestUpdateForceTrainStatus();
            }
        }
    }

    /**
     * Request the the device start the training process on the in-built forcetrain preset.
     * Listen for {@link TrainingState} updates via {@link #getTrainingState()} to
     * check progress and final results.
     */
    public void requestStartTraining() {
        mFrameworkSession.getFrameworkThread().post(() -> startTrainingDefault());
    }

    private void startTrainingDefault() {
        // A null Uri selects the built-in force-train preset.
        mDriver.startAncTraining((Uri) null, DEFAULT_FORCE_TRAIN_VOLUME);
    }

    /**
     * Request the the device start the training process on the given force train preset
     * Listen for {@link TrainingState} updates via {@link #getTrainingState()} to
     * check progress and final results.
     *
     * @param uri Uri to the force train preset to use
     */
    public void requestStartTraining(@NonNull final Uri uri) {
        mFrameworkSession.getFrameworkThread().post(() -> startTrainingFromUri(uri));
    }

    private void startTrainingFromUri(@NonNull Uri uri) {
        mDriver.startAncTraining(uri, DEFAULT_FORCE_TRAIN_VOLUME);
    }

    /**
     * Request the the device start the training process on the given force train preset
     * Listen for {@link TrainingState} updates via
     * {@link #addListener(ActiveNoiseCancellation.Listener)} to check progress and final results.
     *
     * @param uri Uri to the force train preset to use
     * @param volume Volume to use for force train
     */
    public void requestStartTraining(@NonNull final Uri uri, final int volume) {
        mFrameworkSession.getFrameworkThread().post(() -> startTrainingFromUriAtVolume(uri, volume));
    }

    private void startTrainingFromUriAtVolume(@NonNull Uri uri, int volume) {
        mDriver.startAncTraining(uri, volume);
    }
}
