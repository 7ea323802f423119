package org.Lanrenix.AbdulrhmanMosad;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus, and passes the focus changes the system reports on to an
 * {@link AudioFocusable}.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /**
     * The system audio manager.
     */
    private final AudioManager mAudioManager;
    /**
     * Who is told about focus changes.
     */
    private final AudioFocusable mFocusable;

    /**
     * @param context   context used to reach the audio manager
     * @param focusable receives the focus changes
     */
    public AudioFocusHelper(Context context, AudioFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /**
     * Requests the audio focus with a request built on API 26 and higher.
     *
     * @return true when the focus was granted
     */
    public boolean requestFocus(AudioFocusRequest request) {
        return mAudioManager != null && request != null &&
                mAudioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Requests the audio focus for the music stream, this helper being the listener.
     *
     * @param focusGain the kind of focus gain, e.g. {@link AudioManager#AUDIOFOCUS_GAIN}
     * @return true when the focus was granted
     */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int focusGain) {
        return mAudioManager != null &&
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) ==
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Abandons the focus obtained with the given request.
     *
     * @return true when the focus was given up
     */
    public boolean abandonFocus(AudioFocusRequest request) {
        return mAudioManager != null && request != null &&
                mAudioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Abandons the focus obtained with {@link #requestFocus(int)}.
     *
     * @return true when the focus was given up
     */
    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return mAudioManager != null &&
                mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A gain reaches the focusable as gained; a loss as lost, with ducking allowed only for a
     * transient loss that permits it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mFocusable == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            default:
                break;
        }
    }
}
