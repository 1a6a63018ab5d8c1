/*
 * Runs one forced noise-cancellation training pass around a media clip. startTraining marks
 * training as enabled and prepares the clip; startPlayback raises the device's one-shot request
 * and starts playing. Player callbacks are posted to the framework thread. On focus loss or error
 * they clear the request and end training; on normal completion they only clear the request and
 * wait for the silent period. trainOnce can also end training from the device-reported status.
 * Every ending path goes through endTraining, which stops the player, runs endCallback and stores
 * a status read from the device.
 */
package com.cyravik.headsetframework.driver.white.feature;

import android.net.Uri;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.TrainingState;
import com.cyravik.headsetframework.dispatch.Logger;
import com.cyravik.headsetframework.impl.ActiveNoiseCancellationImpl;
import com.cyravik.headsetframework.player.ForceTrainingPlayer;
import com.cyravik.headsetframework.player.ForceTrainingPlayer.PlaybackListener;
import com.cyravik.headsetframework.protocol.HvciProtocol;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveStatus;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.driver.FrameworkSession;

class OneShotForceTrainer {

    private final FrameworkSession context;
    private final HvciProtocol trainingStore;
    private final Logger log;
    private final ActiveNoiseCancellationImpl trainingState;
    private final Uri mediaUri;
    private final int mediaId;
    /**
     * Run once by each endTraining call, before the final status is stored.
     */
    private final Runnable endCallback;

    private final ForceTrainingPlayer player;

    OneShotForceTrainer(
            FrameworkSession context,
            HvciProtocol trainingStore,
            Logger log,
            ActiveNoiseCancellationImpl trainingState,
            Uri mediaUri,
            int mediaId,
            Runnable endCallback) {
        this(context, trainingStore, log, trainingState, mediaUri, mediaId, endCallback,
                new ForceTrainingPlayer(context.getContext()));
    }

    /**
     * Takes the player as an argument; the shorter constructor builds one from the session's
     * Android context.
     */
    OneShotForceTrainer(
            FrameworkSession context,
            HvciProtocol trainingStore,
            Logger log,
            ActiveNoiseCancellationImpl trainingState,
            Uri mediaUri,
            int mediaId,
            Runnable endCallback,
            ForceTrainingPlayer player) {
        this.context = context;
        this.trainingStore = trainingStore;
        this.log = log;
        this.trainingState = trainingState;
        this.mediaUri = mediaUri;
        this.mediaId = mediaId;
        this.endCallback = endCallback;

        this.player = player;
    }

    public boolean startTraining() {
        // Re-entry guard: returns false while training is already enabled, so a second start
        // cannot restart the clip.
        if (trainingState.getTrainingState().getEnabled().toBoolean()) {
            // already training
            return false;
        }

        log.info("OneShotForceTrainerWhite", "Preparing");
        // Set before preparing so a concurrent start sees training in progress; if preparing
        // fails, endTraining replaces this with the device status.
        trainingState.setTrainingState(new TrainingState(Enabled.ENABLED));

        if (!player.prepareForPlayback(mediaUri, mediaId)) {
            log.info("OneShotForceTrainerWhite", "Failed to prepare media");
            endTraining(loadTrainingState());
            return false;
        }
        return true;
    }

    private void setForceTrainRequested(boolean req) {
        log.info("OneShotForceTrainerWhite", "Request One Shot Force Train is set to %b", req);
        trainingStore.writeOneShotForceTrain(ToggleState.fromBoolean(req));
    }

    /**
     * Expects a successful startTraining first. The device request is raised before playback so
     * the headset is training while the clip plays.
     */
    void startPlayback() {
        setForceTrainRequested(true);
        boolean playbackStarted = player.startPlayback(new PlaybackListener() {
            @Override
            public void onPlaybackComplete() {
                // Posted through runOnUi so device writes and state changes happen on the
                // framework thread, not on the player's callback thread.
                runOnUi(() -> handlePlaybackComplete());
            }

            private void handlePlaybackComplete() {
                log.info("OneShotForceTrainerWhite", "playbackComplete, wait in silence...");
                // Clears only the request; training stays enabled until the silent period ends or
                // trainOnce sees the device finish.
                setForceTrainRequested(false);
            }

            @Override
            public void onFocusLost() {
                runOnUi(() -> handlePlaybackInterrupted());
            }

            private void handlePlaybackInterrupted() {
                log.error("OneShotForceTrainerWhite", "playbackInterrupted");
                setForceTrainRequested(false);
                endTraining(loadTrainingState());
            }

            @Override
            public void onPlaybackError() {
                runOnUi(() -> handlePlaybackFailed());
            }

            private void handlePlaybackFailed() {
                log.error("OneShotForceTrainerWhite", "playbackFailed");
                setForceTrainRequested(false);
                endTraining(loadTrainingState());
            }

            @Override
            public void onSilentPeriodEnd() {
                runOnUi(() -> handleSilentPeriodEnd());
            }

            private void handleSilentPeriodEnd() {
                log.info("OneShotForceTrainerWhite", "silenceEnded");
                // This path does not clear the request because completion already did.
                endTraining(loadTrainingState());
            }
        });

        // If the player refuses to start, the request raised above is cleared and training ends at
        // once.
        if (!playbackStarted) {
            log.info("OneShotForceTrainerWhite", "failed to start playing");
            setForceTrainRequested(false);
            endTraining(loadTrainingState());
        }
    }

    private void runOnUi(Runnable task) {
        context.getFrameworkThread().post(task);
    }

    /**
     * Builds the status from the left- and right-channel values of the ONE_SHOT_FORCE_TRAIN
     * primitive.
     */
    private TrainingState loadTrainingState() {
        PrimitiveStatus forceTrain = trainingStore.readPrimitiveStatus(PrimitiveId.ONE_SHOT_FORCE_TRAIN);
        return new TrainingState(forceTrain.getLeftChannel(), forceTrain.getRightChannel());
    }

    /**
     * Publishes the device status. It returns while isTraining is true; otherwise it ends training
     * with that same status.
     */
    public void trainOnce() {
        TrainingState trainingStatus = loadTrainingState();
        log.info("OneShotForceTrainerWhite", "ONE_SHOT_FORCE_TRAIN, " + trainingStatus.toString());
        trainingState.setTrainingState(trainingStatus);
        if (trainingStatus.isTraining()) {
            return;
        }

        endTraining(trainingStatus);
    }

    private void endTraining(TrainingState status) {
        log.info("OneShotForceTrainerWhite", "endTraining");
        // The finally block stores the status even if stopPlayback or the end callback throws.
        try {
            if (player != null) {
                player.stopPlayback();
            }
            endCallback.run();
        } finally {
            trainingState.setTrainingState(status);
        }
    }
}
