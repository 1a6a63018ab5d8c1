/*
 * Plays one audio clip at a time through MediaPlayer while holding transient exclusive audio
 * focus, temporarily setting the music stream to a requested volume. The expected order is
 * prepareForPlayback, which requests focus, prepares the player and adjusts the volume, then
 * startPlayback, which stores the listener, sets up a media session and starts the player.
 * Playback ends through stopPlayback, completion, an error or loss of focus. On natural
 * completion, focus is held for a one-second silent period before it is released and the volume
 * restored. Explicit stops, errors and focus loss release focus at once. The lock guards the
 * player, the session and the focus flag against callbacks arriving on other threads.
 */
package com.cyravik.headsetframework.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;

public class ForceTrainingPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private final static String TAG = "ForceTrainingPlayer";

    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private VolumeProvider volumeProvider;
    private final AudioManager audioManager;
    private final AudioFocusRequest focusRequest;
    private final AudioAttributes audioAttributes;
    private final Context context;
    private PlaybackListener listener;

    private boolean hasAudioFocus = false;
    private boolean playbackStarted = false;
    private boolean prepared = false;
    private final Object lock = new Object();
    /**
     * Holds the stream volume from before prepareForPlayback changed it, with -1 meaning there is
     * nothing to restore.
     */
    private int originalVolume = -1;


    /**
     * Returns true for every media button event, which marks the event as handled, so media
     * buttons have no effect on playback.
     */
    private MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {

        @Override
        public boolean onMediaButtonEvent(@android.support.annotation.NonNull Intent mediaButtonIntent) {

            Log.v(TAG, "onMediaButtonEvent: " + mediaButtonIntent);

            return true;
        }
    };


    /**
     * Callbacks from the media player
     */
    public interface PlaybackListener {
        void onPlaybackComplete();
        void onPlaybackError();
        void onSilentPeriodEnd();
        void onFocusLost();
    }


    /**
     * The AudioFocusRequest is built only on API 26 and above; older versions use the legacy
     * requestAudioFocus and abandonAudioFocus calls with this object as listener.
     */
    public ForceTrainingPlayer(@NonNull Context context) {
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this)
                    .build();
        } else {
            focusRequest = null;
        }
    }


    /**
     * Refuses with false while a player already exists, so stopPlayback must run between clips.
     * When focus is denied, no player is created and false is returned, so a following
     * startPlayback finds no player.
     */
    public boolean prepareForPlayback(@NonNull Uri uri, int requestedPlayVolume) {
        Log.v(TAG, "prepareForPlayback: " + uri);

        synchronized (lock) {
            if (mediaPlayer != null) {
                Log.e(TAG, "prepareForPlayback called while media player already exists");
                return false;
            }
        }

        // Clears the previous clip's listener. A pending silent-period callback from that clip
        // then sees a different listener and leaves focus with this clip.
        playbackStarted = false;
        listener = null;

        if (audioManager == null) {
            Log.e(TAG, "Failed to get audio service");
            return false;
        }

        boolean requestGranted = requestAudioFocus();
        if (requestGranted) {
            setFocusGranted(true);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(audioAttributes);

            try {
                mediaPlayer.setDataSource(context.getApplicationContext(), uri);
            } catch (IOException e) {
                Log.e(TAG, "Caught IOException when setting media datasource: " + uri.getPath());
                return false;
            }
            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, "Caught IOException while preparing media player");
                return false;
            }
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            Log.d(TAG, "Current STREAM_MUSIC volume: " + currentVolume
                    + " Max vol: " + maxVolume
                    + " Requested vol: " + requestedPlayVolume);

            int playVolume = requestedPlayVolume;
            // Values below 1 fall back to half the maximum, using integer division. For example,
            // with a maximum of 15, both -1 and 0 become 7, while only 0 logs a warning. A request
            // of 20 is clamped to 15, and 10 stays 10.
            if (playVolume < 1) {
                if (playVolume == -1) {
                    Log.v(TAG, "Using default volume as requested");
                } else {
                    Log.w(TAG, "Requested volume is below minimum, default volume will be used");
                }
                playVolume = maxVolume / 2;
            }
            if (playVolume > maxVolume) {
                Log.w(TAG, "Requested volume is greater than maximum volume, max volume will be used");
                playVolume = maxVolume;
            }

            // The volume is changed, and the old value remembered, only when it differs. If the
            // current volume is already 7 and the play volume is 7, originalVolume stays -1 and
            // nothing is restored later.
            if (currentVolume != playVolume) {
                Log.d(TAG, "Setting STREAM_MUSIC volume: " + playVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, playVolume, 0);

                // Store the original volume so that it can be restored when playback ends
                originalVolume = currentVolume;

            } else {
                originalVolume = -1;
            }
        }
        prepared = true;
        return requestGranted;
    }


    /**
     * The listener is stored before the checks, so it is set even when starting fails.
     */
    public boolean startPlayback(@NonNull PlaybackListener listener) {
        Log.v(TAG, "startPlayback");

        this.listener = listener;

        if (!prepared) {
            Log.e(TAG, "startPlayback() called before prepareForPlayback()!");
            return false;
        }

        boolean started = false;

        if (mediaPlayer != null) {
            synchronized (lock) {
                if (hasAudioFocus()) {
                    // Fixed volume control, seeded with the current and maximum stream volume,
                    // means volume presses routed to this session cannot change the level;
                    // VolumeController only logs.
                    volumeProvider = new VolumeController(VolumeProvider.VOLUME_CONTROL_FIXED,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                    mediaSession = new MediaSession(context, "ForceTrain");
                    mediaSession.setPlaybackToRemote(volumeProvider);
                    mediaSession.setCallback(mediaSessionCallback);
                    mediaSession.setPlaybackState(new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_PLAYING, 0, 1.0f).build());

                    mediaSession.setActive(true);

                    Log.d(TAG, "Starting playback....");
                    mediaPlayer.start();
                    playbackStarted = true;
                    started = true;

                } else {
                    Log.e(TAG, "Don't have audio focus");
                }
            }
        } else {
            Log.e(TAG, "No media player available");
        }

        return started;
    }


    public void stopPlayback() {
        stopPlayback(true);
    }


    /**
     * Releases the player and the session under the lock. Focus is then either released now or,
     * when the flag is false, after a 1000 ms delay on the main looper, capturing the listener
     * current at that moment.
     */
    private void stopPlayback(boolean releaseFocusImmediately) {
        Log.v(TAG, "stopPlayback immediate focus release: " + releaseFocusImmediately);

        synchronized (lock) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (mediaSession != null) {
                mediaSession.setPlaybackState(new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_STOPPED, 0, 1.0f).build());

                mediaSession.setActive(false);
                mediaSession.setPlaybackToLocal(audioAttributes);
                mediaSession.release();
                mediaSession = null;
            }

            if (hasAudioFocus) {
                if (releaseFocusImmediately) {
                    releaseAudioFocus();
                } else {
                    final PlaybackListener ended = listener;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> onSilentPeriodEnd(ended), 1000);
                }
            }
        }
    }

    /** The focus is left to a clip prepared meanwhile; the stopped clip's listener is told. */
    private void onSilentPeriodEnd(PlaybackListener ended) {
        Log.v(TAG, "Reached end of silent period");
        // Compared by reference, so the focus is released only if no other listener has been
        // stored since the stop.
        if (listener == ended) {
            releaseAudioFocus();
        }
        ended.onSilentPeriodEnd();
    }


    /**
     * Only a GRANTED result counts. Delayed gain is not accepted on API 26 and above, so a delayed
     * result is treated as a denial.
     */
    private boolean requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.v(TAG, "Audio focus request granted");
        } else {
            Log.w(TAG, "Audio focus request denied: " + result);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * The volume is restored before focus is abandoned, and the sentinel is reset so a second call
     * does not restore it again.
     */
    private void releaseAudioFocus() {
        Log.v(TAG, "Releasing audio focus");

        // Restore the original volume before releasing focus
        if (originalVolume != -1) {
            Log.d(TAG, "Restoring STREAM_MUSIC volume to: " + originalVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            originalVolume = -1;
        }

        synchronized (lock) {
            if (hasAudioFocus) {
                if (Build.VERSION.SDK_INT >= 26) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(this);
                }
                setFocusGranted(false);
            }
        }
    }


    private void setFocusGranted(boolean granted) {
        synchronized (lock) {
            hasAudioFocus = granted;
        }
    }


    private boolean hasAudioFocus() {
        synchronized (lock) {
            return hasAudioFocus;
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        boolean lostFocus = false;
        // All three loss kinds, including the duckable transient loss, are handled as a full loss.
        // The listener is told only if playback had actually started, and playback then stops with
        // focus released at once. Gain and other events are only logged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange loss: " + focusChange);
                lostFocus = true;
                synchronized (lock) {
                    if ((listener != null) && playbackStarted) {
                        listener.onFocusLost();
                    }
                }
                break;
            default:
                Log.e(TAG, "onAudioFocusChange event: " + focusChange);
                break;
        }
        if (lostFocus) {
            stopPlayback(true);
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "Media playback - onCompletion");
        stopPlayback(false);
        listener.onPlaybackComplete();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Media playback - onError what: " + what);
        stopPlayback(true);
        listener.onPlaybackError();
        return false;
    }


    /**
     * A VolumeProvider whose onAdjustVolume only logs the direction, leaving the stream volume as
     * prepareForPlayback set it.
     */
    private class VolumeController extends VolumeProvider {

        VolumeController(int volumeControl, int maxVolume, int currentVolume) {
            super(volumeControl, maxVolume, currentVolume);
        }


        @Override
        public void onAdjustVolume(int direction) {
            Log.v(TAG, "onAdjustVolume: " + direction);

        }
    }
}
