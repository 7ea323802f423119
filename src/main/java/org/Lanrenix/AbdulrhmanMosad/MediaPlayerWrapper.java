package org.Lanrenix.AbdulrhmanMosad;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps an {@link android.media.MediaPlayer} and keeps track of its state, from the calls made
 * through the wrapper and from the player's callbacks, so that callers can ask beforehand whether
 * a call is valid ({@link #canPerform(Action)}, following MediaPlayer's documented table of valid
 * states). The player can be swapped for a fresh one keeping the listeners
 * ({@link #getNewMediaPlayer()}). Callbacks from a player that has been swapped out are dropped.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
    /*
     * Valid states for each action, as documented for android.media.MediaPlayer.
     */
    private static final EnumSet<State> GET_CURRENT_POSITION_STATES = EnumSet.of(State.IDLE, State.INITIALIZED,
            State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> PAUSE_STATES = EnumSet.of(State.STARTED, State.PAUSED,
            State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> PREPARE_ASYNC_STATES = EnumSet.of(State.INITIALIZED, State.STOPPED);
    private static final EnumSet<State> RESET_STATES = EnumSet.of(State.IDLE, State.INITIALIZED, State.PREPARED,
            State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED, State.ERROR);
    private static final EnumSet<State> SEEK_TO_STATES = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
            State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> SET_LOOPING_STATES = EnumSet.of(State.IDLE, State.INITIALIZED,
            State.STOPPED, State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> SET_VOLUME_STATES = SET_LOOPING_STATES;
    private static final EnumSet<State> START_STATES = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
            State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> STOP_STATES = EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED,
            State.PAUSED, State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> GET_DURATION_STATES = EnumSet.of(State.PREPARED, State.STARTED,
            State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED);

    /**
     * The wrapped player; null once released.
     */
    private MediaPlayer mPlayer;
    private State mState = State.IDLE;
    /**
     * The last state-changing action asked of the player, or null since it was created.
     */
    private Action mLastAction;
    /**
     * The data source: a path or URL, the asset marker for a file descriptor, or null.
     */
    private String mDataSource;
    private boolean mAssetDataSource;
    private Context mWakeModeContext;
    private int mWakeMode;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Wraps a new MediaPlayer, in the IDLE state.
     */
    public MediaPlayerWrapper() {
        mPlayer = newPlayer();
    }

    private MediaPlayer newPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        if (mWakeModeContext != null) {
            player.setWakeMode(mWakeModeContext, mWakeMode);
        }
        return player;
    }

    /**
     * Whether the action is valid in the player's current state, per MediaPlayer's documented
     * valid states. Nothing is valid after release or while preparing.
     */
    public boolean canPerform(Action action) {
        if (mPlayer == null || action == null) {
            return false;
        }
        switch (action) {
            case GET_CURRENT_POSITION:
                return GET_CURRENT_POSITION_STATES.contains(mState);
            case PAUSE:
                return PAUSE_STATES.contains(mState);
            case PREPARE_ASYNC:
                return PREPARE_ASYNC_STATES.contains(mState);
            case RESET:
                return RESET_STATES.contains(mState);
            case SEEK_TO:
                return SEEK_TO_STATES.contains(mState);
            case SET_LOOPING:
                return SET_LOOPING_STATES.contains(mState);
            case SET_VOLUME:
                return SET_VOLUME_STATES.contains(mState);
            case START:
                return START_STATES.contains(mState);
            case STOP:
                return STOP_STATES.contains(mState);
            default:
                return false;
        }
    }

    /**
     * Releases the current player and puts a fresh one in its place (IDLE, no data source), with
     * the same listeners and wake mode.
     *
     * @return the new player
     */
    public MediaPlayer getNewMediaPlayer() {
        MediaPlayer old = mPlayer;
        mPlayer = null;
        if (old != null) {
            try {
                old.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        mPlayer = newPlayer();
        mState = State.IDLE;
        mLastAction = null;
        mDataSource = null;
        mAssetDataSource = false;
        return mPlayer;
    }

    /**
     * @return the wrapped player itself, for calls that bypass the state tracking; null once
     * released
     */
    public MediaPlayer unprotected() {
        return mPlayer;
    }

    public State getState() {
        return mState;
    }

    /**
     * @return the last state-changing action (prepareAsync, start, pause, stop, reset or seekTo)
     * asked of the current player, or null
     */
    public Action getLastAction() {
        return mLastAction;
    }

    /**
     * @return true when the player has been started and has not since paused, stopped, completed
     * or failed
     */
    public boolean isPlaying() {
        return mPlayer != null && mState == State.STARTED;
    }

    public boolean isPaused() {
        return mPlayer != null && mState == State.PAUSED;
    }

    /**
     * @return whether the data source was given as a file descriptor (an asset)
     */
    public boolean isAssetDataSource() {
        return mAssetDataSource;
    }

    /**
     * @return whether the data source is a file on external storage
     */
    public boolean isExternalDataSource() {
        String path = localPath();
        if (path == null) {
            return false;
        }
        File external = Environment.getExternalStorageDirectory();
        return external != null && isUnder(path, external.getAbsolutePath());
    }

    /**
     * @return whether the data source is a network address (http, https, rtsp or mms)
     */
    public boolean isRemoteDataSource() {
        return AudioItem.isNetworkAddress(mDataSource);
    }

    /**
     * @return whether the data source is a file inside the given folder
     */
    public boolean isDataSourceFromPath(String folder) {
        String path = localPath();
        return path != null && folder != null && folder.length() > 0 && isUnder(path, folder);
    }

    /**
     * The data source as a local file path (a "file://" prefix removed), or null when it is none.
     */
    private String localPath() {
        if (mDataSource == null || mAssetDataSource) {
            return null;
        }
        if (mDataSource.startsWith("file://")) {
            return mDataSource.substring("file://".length());
        }
        return (mDataSource.startsWith("/") ? mDataSource : null);
    }

    private static boolean isUnder(String path, String folder) {
        String f = AudioItem.trimTrailingSlash(folder);
        return path.equals(f) || path.startsWith(f + "/");
    }

    public void setWakeMode(Context context, int mode) {
        mWakeModeContext = context;
        mWakeMode = mode;
        if (mPlayer != null) {
            mPlayer.setWakeMode(context, mode);
        }
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        mPlayer.setAudioAttributes(attributes);
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    /**
     * Sets a path or URL as data source; IDLE becomes INITIALIZED.
     */
    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
        mDataSource = path;
        mAssetDataSource = false;
        mState = State.INITIALIZED;
    }

    /**
     * Sets part of a file (an asset) as data source; IDLE becomes INITIALIZED.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mPlayer.setDataSource(fd, offset, length);
        mDataSource = null;
        mAssetDataSource = true;
        mState = State.INITIALIZED;
    }

    /**
     * Starts preparing; onPrepared or onError follows.
     */
    public void prepareAsync() {
        mLastAction = Action.PREPARE_ASYNC;
        mPlayer.prepareAsync();
        mState = State.PREPARING;
    }

    public void start() {
        mLastAction = Action.START;
        mPlayer.start();
        mState = State.STARTED;
    }

    public void pause() {
        mLastAction = Action.PAUSE;
        mPlayer.pause();
        mState = State.PAUSED;
    }

    public void stop() {
        mLastAction = Action.STOP;
        mPlayer.stop();
        mState = State.STOPPED;
    }

    /**
     * Back to IDLE without a data source.
     */
    public void reset() {
        mLastAction = Action.RESET;
        mPlayer.reset();
        mState = State.IDLE;
        mDataSource = null;
        mAssetDataSource = false;
    }

    /**
     * Frees the player; the wrapper is of no further use.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mState = State.END;
    }

    public void seekTo(int msec) {
        mLastAction = Action.SEEK_TO;
        mPlayer.seekTo(msec);
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * @return the position in milliseconds, or 0 where the player cannot tell it
     */
    public int getCurrentPosition() {
        return canPerform(Action.GET_CURRENT_POSITION) ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * @return the duration in milliseconds, or -1 where the player cannot tell it
     */
    public int getDuration() {
        return (mPlayer != null && GET_DURATION_STATES.contains(mState)) ? mPlayer.getDuration() : -1;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        mState = State.PREPARED;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        // After an error MediaPlayer calls onCompletion when the error is not handled; the
        // state then stays ERROR.
        if (mState != State.ERROR) {
            mState = State.PLAYBACK_COMPLETED;
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != mPlayer) {
            return true;
        }
        mState = State.ERROR;
        return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == mPlayer && mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return mp == mPlayer && mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
    }

    /**
     * States of MediaPlayer, as in its documented state diagram.
     */
    public enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END
    }

    /**
     * Calls whose validity depends on the state.
     */
    public enum Action {
        GET_CURRENT_POSITION, PAUSE, PREPARE_ASYNC, RESET, SEEK_TO, SET_LOOPING, SET_VOLUME, START, STOP
    }
}
