/*
 * Runs one ANC training session: it plays training media through ForceTrainingPlayer, asks the DSP
 * to force-train both ears, and sets the training sink to ENABLED once that request succeeds.
 * Player callbacks post their handling onto the framework thread. Focus loss, a playback error and
 * the end of the silent period after playback each lead to endTraining, which stops playback, sets
 * the state back to DISABLED and fires onFinished. The running flag allows one active session per
 * instance.
 */
package com.cyravik.headsetframework.driver.white;

import android.net.Uri;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.TrainingState;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.impl.ActiveNoiseCancellationImpl;
import com.cyravik.headsetframework.player.ForceTrainingPlayer;
import com.cyravik.headsetframework.hvci.EarSelection;

class AncTrainer {

    private static final String TAG = "AncTrainerWhite";

    private final WhiteDriver driver;
    private final ActiveNoiseCancellationImpl trainingSink;
    private final Uri mediaUri;
    private final int playCount;
    private final Runnable onFinished;
    /**
     * Set when run begins and cleared only in endTraining, so a second call to run while a session
     * is active is ignored.
     */
    private boolean running = false;

    AncTrainer(WhiteDriver driver, ActiveNoiseCancellationImpl trainingSink, Uri mediaUri, int playCount, Runnable onFinished) {
        this.driver = driver;
        this.trainingSink = trainingSink;
        this.mediaUri = mediaUri;
        this.playCount = playCount;
        this.onFinished = onFinished;
    }

    void run() {
        if (running) {
            return;
        }

        LogHelper.info(TAG, "Anc Trainer run");
        running = true;

        // A new player is created for each run, and the listener handlers below capture it so they
        // stop that same instance.
        ForceTrainingPlayer forceTrainingPlayer = new ForceTrainingPlayer(driver.getDispatcher().getContext());
        if (!forceTrainingPlayer.prepareForPlayback(mediaUri, playCount)) {
            LogHelper.error(TAG, "Failed to prepare media");
            endTraining(forceTrainingPlayer);
            return;
        }

        // If startPlayback returns false, the force-train request is skipped entirely and training
        // ends at once.
        if (!forceTrainingPlayer.startPlayback(new ForceTrainingPlayer.PlaybackListener() {
            // Completion of playback only logs. Training keeps running until onSilentPeriodEnd
            // reports that the trailing silence has passed.
            @Override
            public void onPlaybackComplete() {
                LogHelper.info(TAG, "playbackComplete, wait in silence...");
            }

            @Override
            public void onFocusLost() {
                // The handling is posted to the framework thread instead of running inside the
                // player callback, so endTraining runs on that thread.
                post(() -> onPlaybackInterrupted(forceTrainingPlayer));
            }

            private void onPlaybackInterrupted(ForceTrainingPlayer forceTrainingPlayer) {
                LogHelper.error(TAG, "playbackInterrupted");
                endTraining(forceTrainingPlayer);
            }

            @Override
            public void onPlaybackError() {
                post(() -> onPlaybackFailed(forceTrainingPlayer));
            }

            private void onPlaybackFailed(ForceTrainingPlayer forceTrainingPlayer) {
                LogHelper.error(TAG, "playbackFailed");
                endTraining(forceTrainingPlayer);
            }

            @Override
            public void onSilentPeriodEnd() {
                post(() -> onSilenceEnded(forceTrainingPlayer));
            }

            private void onSilenceEnded(ForceTrainingPlayer forceTrainingPlayer) {
                // Silence after everything has finished playing has passed, end training
                LogHelper.info(TAG, "silenceEnded");
                endTraining(forceTrainingPlayer);
            }
        }))
        {
            LogHelper.error(TAG, "failed to start playing");
            endTraining(forceTrainingPlayer);
            return;
        }

        /* Request force-train */
        if (driver.getDspDevice().startForceTrain(6000, 0, 0, EarSelection.BOTH)) {
            LogHelper.info(TAG, "Anc Trainer started");
            // The sink reports ENABLED only after both playback and the force-train request have
            // started.
            trainingSink.setTrainingState(new TrainingState(Enabled.ENABLED));
        } else {
            // Playback is already running when the force-train request fails, so endTraining has
            // to stop the player.
            LogHelper.error(TAG, "Failed to start force train");
            endTraining(forceTrainingPlayer);
        }
    }

    private void post(Runnable runnable) {
        driver.getDispatcher().getFrameworkThread().post(runnable);
    }

    /**
     * Called from run itself and from the posted listener handlers. The finally block clears
     * running and calls onFinished even if stopping playback or updating the state throws, so the
     * owner is always notified and the trainer can run again.
     */
    private void endTraining(ForceTrainingPlayer player) {
        LogHelper.info(TAG, "endTraining");
        try {
            player.stopPlayback();
            trainingSink.setTrainingState(new TrainingState(Enabled.DISABLED));
        } finally {
            running = false;
            onFinished.run();
        }
    }
}
