package org.Lanrenix.AbdulrhmanMosad;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track, a repeat mode and a playlist mode.
 * It decides which track follows another (sequential or shuffled) and what happens when a track
 * ends. Track indexes run from 0; -1 means no current track.
 */
public class Playlist {
    /**
     * Unique ID of the playlist (for asset playlists, the asset folder's name).
     */
    private final String mPlaylistId;
    /**
     * Asset folder the items' files are relative to, or null/empty for none.
     */
    private final String mFolder;
    /**
     * Fully qualified class name of the activity that shows this playlist.
     */
    private final String mActivityClassName;
    private final List<AudioItem> mItems;
    /**
     * Shuffle mode: the order of the current round (each track once), empty when no round runs.
     */
    private final List<Integer> mShuffleOrder = new ArrayList<>();
    /**
     * Shuffle mode: position of the current track in {@link #mShuffleOrder}.
     */
    private int mShufflePosition = -1;
    private final Random mRandom = new Random();
    private int mCurrentTrack = -1;
    private RepeatMode mRepeatMode = RepeatMode.OFF;
    private PlaylistMode mPlaylistMode = PlaylistMode.SEQUENTIAL;
    /**
     * The state of the player playing this playlist, as last reported by the service.
     */
    private AudioService.State mPlayerState = AudioService.State.Stopped;

    /**
     * @param playlistId        unique ID of the playlist
     * @param folder            asset folder of asset items (null or empty for none)
     * @param activityClassName fully qualified class name of the activity showing the playlist
     * @param items             the tracks, in order
     */
    public Playlist(String playlistId, String folder, String activityClassName, List<AudioItem> items) {
        mPlaylistId = playlistId;
        mFolder = folder;
        mActivityClassName = activityClassName;
        mItems = (items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>());
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public String getFolder() {
        return mFolder;
    }

    public String getActivityClassName() {
        return mActivityClassName;
    }

    /**
     * @return the item at the index, or null when there is none
     */
    public AudioItem getItem(int index) {
        return (index >= 0 && index < mItems.size() ? mItems.get(index) : null);
    }

    /**
     * @return the current track's item, or null when there is no current track
     */
    public AudioItem getCurrentItem() {
        return getItem(mCurrentTrack);
    }

    /**
     * @return the current track's index; -1 when there is none
     */
    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Makes the given index current. An index outside the list (such as -2 for a one-off URL) is
     * kept as given but leaves no current item.
     */
    public void setCurrentTrack(int trackIndex) {
        if (mPlaylistMode == PlaylistMode.SHUFFLE && isTrack(trackIndex) && !mShuffleOrder.isEmpty()) {
            int at = mShuffleOrder.indexOf(trackIndex);
            if (at > mShufflePosition) {
                // Not played yet in this round: it becomes the next one.
                mShuffleOrder.set(at, mShuffleOrder.get(mShufflePosition + 1));
                mShuffleOrder.set(++mShufflePosition, trackIndex);
            } else {
                mShufflePosition = at;
            }
        }
        mCurrentTrack = trackIndex;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = (repeatMode != null ? repeatMode : RepeatMode.OFF);
    }

    public PlaylistMode getPlaylistMode() {
        return mPlaylistMode;
    }

    /**
     * A change of mode starts a fresh shuffle round.
     */
    public void setPlaylistMode(PlaylistMode playlistMode) {
        PlaylistMode mode = (playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL);
        if (mode != mPlaylistMode) {
            mPlaylistMode = mode;
            mShuffleOrder.clear();
            mShufflePosition = -1;
        }
    }

    /**
     * Keeps the player state the service reports.
     */
    public void setPlayerState(AudioService.State state) {
        mPlayerState = state;
    }

    /**
     * Whether the other playlist has the same ID as this one.
     */
    public boolean hasSameIds(Playlist other) {
        return other != null && (mPlaylistId == null ? other.mPlaylistId == null : mPlaylistId.equals(other.mPlaylistId));
    }

    /**
     * Moves to the track that follows. SEQUENTIAL takes the next index, SHUFFLE a track not yet
     * played in this round. Past the end a MANUAL advance starts over, an AUTOMATIC one does so
     * only with repeat ALL_TRACKS and otherwise leaves no current track (-1).
     *
     * @return the new current track
     */
    public int advanceToNextTrack(AdvanceType advanceType) {
        int size = mItems.size();
        if (size == 0) {
            mCurrentTrack = -1;
            return mCurrentTrack;
        }
        boolean wrap = (advanceType == AdvanceType.MANUAL || mRepeatMode == RepeatMode.ALL_TRACKS);
        if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            if (mShuffleOrder.isEmpty()) {
                startShuffleRound(mCurrentTrack);
            }
            if (mShufflePosition + 1 >= mShuffleOrder.size()) {
                // The round is over.
                if (!wrap) {
                    mShuffleOrder.clear();
                    mShufflePosition = -1;
                    mCurrentTrack = -1;
                    return mCurrentTrack;
                }
                startShuffleRound(-1);
                if (size > 1 && mShuffleOrder.get(0) == mCurrentTrack) {
                    mShuffleOrder.set(0, mShuffleOrder.get(size - 1));
                    mShuffleOrder.set(size - 1, mCurrentTrack);
                }
            }
            mCurrentTrack = mShuffleOrder.get(++mShufflePosition);
        } else {
            int next = (isTrack(mCurrentTrack) ? mCurrentTrack + 1 : 0);
            if (next >= size) {
                next = (wrap ? 0 : -1);
            }
            mCurrentTrack = next;
        }
        return mCurrentTrack;
    }

    /**
     * Moves to the track before. SEQUENTIAL takes the previous index (before the first: the last
     * with repeat ALL_TRACKS, else the first again); SHUFFLE the track played before the current
     * one. With no current track the last track is taken.
     *
     * @return the new current track
     */
    public int goToPreviousTrack() {
        int size = mItems.size();
        if (size == 0) {
            mCurrentTrack = -1;
        } else if (!isTrack(mCurrentTrack)) {
            mCurrentTrack = size - 1;
        } else if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            if (mShufflePosition > 0) {
                mCurrentTrack = mShuffleOrder.get(--mShufflePosition);
            }
        } else if (mCurrentTrack > 0) {
            mCurrentTrack--;
        } else if (mRepeatMode == RepeatMode.ALL_TRACKS) {
            mCurrentTrack = size - 1;
        }
        return mCurrentTrack;
    }

    /**
     * Called when the current track has played to its end. ONE_TRACK keeps the track; other
     * modes advance automatically.
     *
     * @return true when a track follows; false when playback ends (the current track is then -1)
     */
    public boolean onTrackFinished() {
        if (mRepeatMode == RepeatMode.ONE_TRACK && isTrack(mCurrentTrack)) {
            return true;
        }
        return advanceToNextTrack(AdvanceType.AUTOMATIC) != -1;
    }

    private boolean isTrack(int index) {
        return index >= 0 && index < mItems.size();
    }

    /**
     * Starts a shuffle round in random order. A given current track comes first, as already
     * played; otherwise the round has not begun yet (position -1).
     */
    private void startShuffleRound(int current) {
        mShuffleOrder.clear();
        for (int i = 0; i < mItems.size(); i++) {
            mShuffleOrder.add(i);
        }
        java.util.Collections.shuffle(mShuffleOrder, mRandom);
        mShufflePosition = -1;
        if (isTrack(current)) {
            mShuffleOrder.remove(Integer.valueOf(current));
            mShuffleOrder.add(0, current);
            mShufflePosition = 0;
        }
    }

    /**
     * Why the playlist advances.
     */
    public enum AdvanceType {
        /**
         * The user asked for the next track.
         */
        MANUAL,
        /**
         * The current track ended.
         */
        AUTOMATIC
    }

    /**
     * What happens at the end of a track.
     */
    public enum RepeatMode {
        /**
         * Play to the end of the playlist, then stop.
         */
        OFF,
        /**
         * Repeat the current track.
         */
        ONE_TRACK,
        /**
         * Start the playlist over after its last track.
         */
        ALL_TRACKS
    }

    /**
     * Order in which tracks follow each other.
     */
    public enum PlaylistMode {
        /**
         * In list order.
         */
        SEQUENTIAL,
        /**
         * In random order, each track once per round.
         */
        SHUFFLE
    }
}
