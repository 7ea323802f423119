package org.Lanrenix.AbdulrhmanMosad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    public static final String ACTION_START = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.START";

    static final String TAG = "SoundboardService";

    protected AudioFocusRequest mFocusRequest = null;

    /**
     * Request media metadata from website metadata (not used for soundboard items)
     */
    @Override
    protected void setCurrentItemTitleFromMediaMetadata() {

    }

    /**
     * Request media metadata from ICY stream (not used for soundboard items)
     */
    @Override
    protected void startIcyMetadataTask(String src) {
    }

    /**
     * Register a starter for the ICY metadata task (not used for soundboard items)
     */
    @Override
    protected void registerIcyMetadataTaskStarter(String src, long frequency) {
    }

    /**
     * Remove the starter for the ICY metadata task (not used for soundboard items)
     */
    @Override
    protected void removeIcyMetadataTaskStarter() {
    }

    // Action to play the player
    public static final String ACTION_PLAY = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.PLAY";
    // Action to pause the player
    public static final String ACTION_PAUSE = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.PAUSE";
    // Action to skip to the next item
    public static final String ACTION_SKIP = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.SKIP";
    // Action to stop the player
    public static final String ACTION_STOP = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.STOP";
    // Action to rewind the current player
    public static final String ACTION_REWIND = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.REWIND";
    // Action to process a URL request
    public static final String ACTION_URL = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.URL";
    // Action to paus the current player when its running
    public static final String ACTION_PAUSE_IF_PLAYING = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.PAUSE_IF_PLAYING";
    // Action to play the current player when its paused
    public static final String ACTION_PLAY_IF_PAUSED = "org.Lanrenix.AbdulrhmanMosad.soundboard.action.PLAY_IF_PAUSED";

    /**
     * Get the media player type
     *
     * @return player type
     */
    @Override
    int getPlayerType() {
        return 1;
    }

    /**
     * Get the audio focus request
     *
     * @return audio focus request
     */
    @Override
    AudioFocusRequest getFocusRequest() {
        // Built once and cached, so request and abandon in the focus methods always receive the
        // same instance. The listener is captured at this first build, so a later change to
        // mAudioFocusHelper does not reach this request.
        if (mFocusRequest == null) {
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusHelper)
                    .build();
        }

        return mFocusRequest;
    }

    /**
     * Get the notification identifier
     *
     * @return notification identifier
     */
    @Override
    int getNotificationId() {
        return 2;
    }

    /**
     * Get action to start playback
     *
     * @return action name
     */
    @Override
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /**
     * Get action to stop playback
     *
     * @return action name
     */
    @Override
    public String getStopAction() {
        return ACTION_STOP;
    }

    /**
     * Get action to start skip to another item
     *
     * @return action name
     */
    @Override
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Get action to seek to the beginning of the item
     *
     * @return action name
     */
    @Override
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Get action to pause playback
     *
     * @return action name
     */
    @Override
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    /**
     * Get action to process a URL request
     *
     * @return action name
     */
    @Override
    public String getUrlAction() {
        return ACTION_URL;
    }

    /**
     * Handle request to start playback
     */
    @Override
    void processPlayRequest(Intent intent) {
        // already playing? seek to begin of player
        if (mState == State.Playing && mPlayer != null
                && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
            mPlayer.seekTo(0);
        }

        super.processPlayRequest(intent);
    }

    /**
     * Receiver for audio becoming noisy (e.g. headset unplugged)
     */
    private BroadcastReceiver audioIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for the noisy action, but the check keeps any other
            // delivered action from pausing playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Audio output is about to become noisy, pause the player
                Intent intentSoundboard = new Intent(SoundboardService.ACTION_PAUSE, null, context, AudioService.class);
                intentSoundboard.putExtra("org.Lanrenix.AbdulrhmanMosad.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // Dispatched directly through onStartCommand on the receiver's thread rather than
                // via startService, so the pause takes effect before onReceive returns.
                onStartCommand(intentSoundboard, 0, 0);
            }
        }
    };

    /**
     * When the Activity binds to this Service, return a binder object, which provides access to the
     * public methods (defined here).
     *
     * @param intent Intent
     * @return binder object
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Register the receiver for audio becoming noisy
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context. A failed registration is swallowed so the service is still created, only
            // without noisy-output pausing.
            getApplicationContext().registerReceiver(audioIntentReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception exAdded) {
            // ignore
        }
    }

    /**
     * Unregister the receiver for audio becoming noisy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws, which happens if
            // registration failed in onCreate; that case is ignored.
            getApplicationContext().unregisterReceiver(audioIntentReceiver);
        } catch (Exception exRemoved) {
            // Ignore
        }
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The state becomes Playing and the notification is updated before playback starts, so
        // both already show playing while the player is being configured.
        setState(State.Playing);
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")", null);

        // Start playing the audio
        configAndStartMediaPlayer();
    }

    /**
     * Tries to get the audio focus from the operating system
     */
    @Override
    void tryToGetAudioFocus() {
        // From API 26 on, focus goes through the cached AudioFocusRequest; older releases request
        // focus by stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No request is made while focus is already held. The state changes only when the
            // helper reports the request was granted; otherwise it keeps its previous value.
            if (AudioFocus.Focused != mAudioFocus && mAudioFocusHelper != null &&
                    mAudioFocusHelper.requestFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.Focused;
            }
        } else {
            if (AudioFocus.Focused != mAudioFocus && mAudioFocusHelper != null &&
                    mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    /**
     * Releases the audio focus within the operating system
     */
    @Override
    void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only if held, and the state drops to NoFocusNoDuck only when the
            // helper reports success.
            if (AudioFocus.Focused == mAudioFocus && mAudioFocusHelper != null &&
                    mAudioFocusHelper.abandonFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        } else {
            if (AudioFocus.Focused == mAudioFocus && mAudioFocusHelper != null &&
                    mAudioFocusHelper.abandonFocus()) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    /**
     * Stops the Audio Icy Task
     */
    @Override
    protected void cancelIcyMetadataTask() {
    }

    /**
     * Stops the media metadata task
     */
    @Override
    protected void cancelMediaMetadataTask() {
    }

    /**
     * Parse onStartCommand events from attaching the Service and/or the AudioService
     *
     * @param intent  Intent object
     * @param flags   int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unrecognised action falls through; both still return
        // START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Pause passes true regardless of any extras on the intent.
                processPauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        // Means: do not restart service if it was killed
        return START_NOT_STICKY;
    }
}
