/*
 * Plays a single audio item or the tracks of a Playlist through a MediaPlayerWrapper, and is
 * driven both by action intents sent to onStartCommand and by direct calls from bound clients.
 * Each request works out the new item, then playCurrentItem sets a data source (an asset, an
 * audio-cache file or a URL), prepares it asynchronously and starts it in onPrepared through
 * configAndStartMediaPlayer. mState is the shared playback state: setState copies it to the
 * playlist and the cache service and broadcasts it locally. A Handler posts retries and periodic
 * metadata polls for Shoutcast streams; the 7.html status page is tried first and ICY metadata is
 * the fallback. When a play request names a playlist that is not loaded, the intent waits in
 * mPendingPlayIntent until PlaylistManagerReceiver or the cache connection replays it.
 */
package org.Lanrenix.AbdulrhmanMosad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

/**
 * The service registers itself as every player listener in createMediaPlayerIfNeeded and passes
 * itself to AudioFocusHelper. Player events and focus changes therefore run in the same object
 * whose fields the intent handlers change, and every handler reads and writes mState, mPlayer and
 * mCurrentItem directly.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, AudioFocusable {
    /**
     * Only records the player type and turns the audio cache on or off. It never starts playback
     * on its own.
     */
    public static final String ACTION_START = "org.Lanrenix.AbdulrhmanMosad.audio.action.START";
    public static final String ACTION_PLAY = "org.Lanrenix.AbdulrhmanMosad.audio.action.PLAY";

    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_PAUSE = "org.Lanrenix.AbdulrhmanMosad.audio.action.PAUSE";
    public static final String ACTION_STOP = "org.Lanrenix.AbdulrhmanMosad.audio.action.STOP";
    public static final String ACTION_SKIP = "org.Lanrenix.AbdulrhmanMosad.audio.action.SKIP";
    public static final String ACTION_REWIND = "org.Lanrenix.AbdulrhmanMosad.audio.action.REWIND";
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_URL = "org.Lanrenix.AbdulrhmanMosad.audio.action.URL";
    /**
     * Acts only when the state is Playing or Preparing. In any other state the request is ignored,
     * unlike ACTION_PAUSE, which also prepares a stopped track and leaves it paused.
     */
    public static final String ACTION_PAUSE_IF_PLAYING = "org.Lanrenix.AbdulrhmanMosad.audio.action.PAUSE_IF_PLAYING";
    /**
     * Resumes only when the state is Paused and the AUDIO_ITEM extra equals the current item.
     * Otherwise nothing happens.
     */
    public static final String ACTION_PLAY_IF_PAUSED = "org.Lanrenix.AbdulrhmanMosad.audio.action.PLAY_IF_PAUSED";
    /**
     * Read only for ACTION_PAUSE. When true, a pause received while Stopped is dropped instead of
     * preparing the current track into the Paused state. The noisy-output receiver sets it.
     */
    public static final String IGNORE_PAUSE_IF_STOPPED = "org.Lanrenix.AbdulrhmanMosad.extra.IGNORE_PAUSE_IF_STOPPED";
    /**
     * Integer extra. The value 2 also turns on the audio cache, hides the item description in the
     * now-playing text and adds the track index to the notification's activity intent.
     */
    public static final String PLAYER_TYPE = "org.Lanrenix.AbdulrhmanMosad.extra.PLAYER_TYPE";
    /**
     * processPlayRequest compares this with the current playlist's ID. A missing or matching ID
     * plays right away; any other ID starts an asynchronous playlist load.
     */
    public static final String PLAYLIST_ID = "org.Lanrenix.AbdulrhmanMosad.extra.PLAYLIST_ID";
    public static final String AUDIO_ITEM = "org.Lanrenix.AbdulrhmanMosad.extra.AUDIO_ITEM";

    @SuppressWarnings("WeakerAccess")
    public static final String PLAYLIST_LOAD_INTENT = "org.Lanrenix.AbdulrhmanMosad.extra.PLAYLIST_LOAD_INTENT";
    @SuppressWarnings("WeakerAccess")
    public static final String PLAYLIST_MANAGER_PREFIX = "org.Lanrenix.AbdulrhmanMosad.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Defaults to -1 when absent, meaning keep the playlist's current track. playFromUrl stores -2
     * as the track for an item outside any playlist.
     */
    public static final String TRACK_INDEX = "org.Lanrenix.AbdulrhmanMosad.extra.TRACK_INDEX";
    /**
     * Milliseconds. processPlayRequest stores only values above zero as the pending seek in
     * mSeekTo, and the default of 0 means start from the beginning.
     */
    public static final String SEEK_TO = "org.Lanrenix.AbdulrhmanMosad.extra.SEEK_TO";
    public static final String TITLE = "org.Lanrenix.AbdulrhmanMosad.extra.TITLE";
    public static final String DESCRIPTION = "org.Lanrenix.AbdulrhmanMosad.extra.DESCRIPTION";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.broadcast.ERROR";
    public static final String ERROR_MESSAGE = "org.Lanrenix.AbdulrhmanMosad.extra.ERROR_MESSAGE";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.Lanrenix.AbdulrhmanMosad.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String NOW_PLAYING_TEXT = "org.Lanrenix.AbdulrhmanMosad.extra.NOW_PLAYING_TEXT";

    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_POSITION_CHANGED = "org.Lanrenix.AbdulrhmanMosad.broadcast.POSITION_CHANGED";

    @SuppressWarnings("WeakerAccess")
    public static final String SEEK_POSITION = "org.Lanrenix.AbdulrhmanMosad.extra.SEEK_POSITION";

    @SuppressWarnings("WeakerAccess")
    public static final String FILE = "org.Lanrenix.AbdulrhmanMosad.extra.FILE";

    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_STATE_CHANGED = "org.Lanrenix.AbdulrhmanMosad.broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "org.Lanrenix.AbdulrhmanMosad.broadcast.TRACK_CHANGED";
    public static final String STATE = "org.Lanrenix.AbdulrhmanMosad.extra.STATE";
    public static final String CURRENT_ITEM = "org.Lanrenix.AbdulrhmanMosad.extra.CURRENT_ITEM";
    /**
     * Milliseconds. In processRewindRequest a position below this goes to the previous track, and
     * a later one restarts the current track: at 1800 ms rewind selects the previous track, at
     * 4000 ms it seeks to 0.
     */
    private static final int REWIND_THRESHOLD = 2500;
    private static final String TAG = "AudioService";
    /**
     * Delay in milliseconds before the next ICY poll after a title was found, on a constrained
     * network. The _EMPTY variants below apply after a poll found no title.
     */
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED = 20000;
    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY = 60000;
    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY = 30000;
    /**
     * Delay in milliseconds between successive 7.html status-page polls, picked by whether
     * NetUtils reports a constrained network.
     */
    private static long SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED = 15000;
    private static long SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;
    /**
     * Number of ICY polls in a row without a title after which polling stops for the current spec.
     * Constrained networks give up after 3, others after 9.
     */
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED = 3;
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED = 9;
    /*
     * Playlists that have been loaded, keyed by playlist ID
     */
    private static Map<String, Playlist> loadedPlaylists;
    /**
     * Left and right volume used while another app holds focus and allows ducking: 10% of full
     * volume.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final float DUCK_VOLUME = 0.1f;
    /**
     * ID of the low-importance notification channel created in onCreate on API 26 and higher. Both
     * notification builders are created with it.
     */
    private final String CHANNEL_ID = "audio_playback";
    /*
     * The current state of the audio player.
     */
    protected State mState = State.Stopped;
    /*
     * Reference to the wifi lock that this service holds.
     */
    private WifiManager.WifiLock mWifiLock;
    /*
     * The Playlist that we are currently playing
     */
    protected Playlist mPlaylist;
    /*
     * The current AudioItem that is being played
     */
    private AudioItem mCurrentItem;
    /*
     * The wrapper around MediaPlayer
     */
    protected MediaPlayerWrapper mPlayer;
    /*
     * We use AudioFocus to acquire and keep the audio focus when we are playing
     * media.
     */
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /*
     * The helper class used to request/abandon the audio focus.
     */
    protected AudioFocusHelper mAudioFocusHelper = null;
    /*
     * Audio attributes used for playback and for the audio focus request.
     */
    protected AudioAttributes mPlaybackAttributes = null;
    /*
     * The audio focus request used on API 26 and higher.
     */
    protected AudioFocusRequest mFocusRequest = null;
    /*
     * The notification manager
     */
    private NotificationManager mNotificationManager;
    /*
     * Our instance of the NotificationCompat builder; used to create the notification
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /*
     * Used to post delayed retries and metadata task starters
     */
    private final Handler mHandler = new Handler();
    /*
     * Whether we should display a ticker with the next notification update
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mShowTickerText;
    /*
     * Whether this is a streaming (http) track
     */
    private boolean mIsStreaming;
    /*
     * The file path for the audio associated to the AudioItem in mCurrentItem
     * that is currently being played.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String mFileBeingPlayed;
    /*
     * The file path for the audio associated to the AudioItem in mCurrentItem
     * that is currently being prepared.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String mFileBeingPrepared;
    /*
     * This is the playlist ID that we are currently working with.
     */
    private String mCurrentPlaylistId;
    /*
     * This is the index of the Playlist track that we are currently working with.
     */
    private int mCurrentTrack;
    /*
     * Number of consecutive ICY metadata retrievals that returned no title
     */
    private int mEmptyMetadataCounter;
    /*
     * Flag to let us know if we have lost audio focus while playing
     */
    private boolean mLostFocusWhilePlaying;
    /*
     * Flag to let us know when we are retrying playing after an error
     */
    private boolean mRetryingAfterError;
    /*
     * Flag to let us know when we are retrying playing after an illegal state
     */
    private boolean mRetryingAfterIllegalState;
    /*
     * When in playlist mode, we can use this to preserve the intent that brought up
     * the player until the playlist finishes loading.
     */
    private Intent mPendingPlayIntent;
    /*
     * If using audio cache, the service connection
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        // Runs once the cache binding is complete. A play request can be waiting for two things,
        // the playlist load and this connection. If the playlist has already loaded and its ID
        // matches the pending intent, the request is replayed here. Otherwise
        // PlaylistManagerReceiver replays it when the load broadcast arrives.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
            mBoundToCache = true;
            // Process a play request that was waiting for the cache connection
            if (mPendingPlayIntent != null && mPlaylist != null) {
                // The pending intent is cleared only after a successful match, so a request for a
                // different playlist keeps waiting for its own load broadcast.
                String playlistId = mPendingPlayIntent.getStringExtra(PLAYLIST_ID);
                if (playlistId != null && playlistId.equals(mPlaylist.getPlaylistId())) {
                    processPlayRequest(mPendingPlayIntent);
                    mPendingPlayIntent = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mAudioCacheService makes every cache update elsewhere in the service a
            // no-op, because each one checks it for null first.
            mBoundToCache = false;
            mAudioCacheService = null;
        }
    };
    /*
     * If using audio cache, the AudioCacheService that we are bound to
     */
    private AudioCacheService mAudioCacheService;
    /*
     * Flag indicating whether we are bound to the AudioCacheService
     */
    private boolean mBoundToCache;
    /*
     * Flag indicating whether we are binding to the AudioCacheService
     */
    private boolean mBindingToCache;
    /*
     * Flag indicating whether we should use the AudioCacheService
     */
    private boolean mUseAudioCache;
    /*
     * Runnable which starts the retrieval of ICY metadata
     */
    private Runnable mIcyMetadataTaskStarter;
    /*
     * The last requested spec for the AsyncTask which retrieves the ICY metadata
     */
    private String mIcyMetadataTaskLastSpec;
    /*
     * AsyncTask which retrieves the ICY metadata
     */
    private IcyMetadataTask mIcyMetadataTask;
    /*
     * Runnable which starts the retrieval of shoutcast metadata for 7.html stations
     */
    private Runnable mSevenTaskStarter;
    /*
     * AsyncTask which retrieves the shoutcast metadata for 7.html stations
     */
    private SevenTask mSevenTask;
    /*
     * The last 7.html url which resulted in an error. Will be used to determine
     * whether a subsequent retrieval of metadata makes sense or not.
     */
    private volatile String mLastBad7Html;
    /*
     * AsyncTask which retrieves the metadata for non-streaming tracks
     */
    private CancellableTask mMediaMetadataTask;
    /**
     * Handles the periodic 7.html polls started by startSevenTask. A good title updates the item
     * and schedules the next poll. An empty result switches this stream to ICY polling.
     */
    private SevenTask.Listener mSevenTaskListener = new SevenTask.Listener() {
        @Override
        public void onCompleted(SevenData metadata) {
            // Any queued starter is dropped first, so at most one poll from this listener is
            // scheduled at a time.
            removeSevenTaskStarter();
            // An empty status page switches this stream to ICY metadata for the same URL and stops
            // the 7.html cycle, because no new starter is registered on this path.
            if (metadata == null || metadata == SevenData.emptyItem() ||
                    metadata.getSongTitle() == null || "".equals(metadata.getSongTitle())) {
                // Fall back to retrieving the ICY metadata
                if (mSevenTask != null) {
                    startIcyMetadataTask(mSevenTask.getSpec());
                    mSevenTask = null;
                }
                return;
            }
            String title = metadata.getSongTitle();
            // AudioItem is rebuilt through its Builder instead of being changed in place. The
            // notification and listeners are refreshed only when the title actually differs.
            if (AudioService.this.mCurrentItem == null ||
                    !title.equals(AudioService.this.mCurrentItem.getTitle())) {
                AudioService.this.mCurrentItem = new AudioItem.Builder(AudioService.this.mCurrentItem)
                        .setTitle(title).build();
                updateNotification(getSongTitle());
                broadcastNowPlayingTextChanged();
            }
            mSevenTask = null;
            // A URL recorded as bad by onError is not polled again. The interval is 15 s on a
            // constrained network and 10 s otherwise.
            boolean canTry = canTry7Html(AudioService.this.mCurrentItem.getFile());
            if (canTry) {
                long interval = NetUtils.isNetworkConstrained(AudioService.this) ?
                        SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED :
                        SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED;
                registerSevenTaskStarter(AudioService.this.mCurrentItem.getFile(), interval);
            }
        }

        // Only a missing page or a page that is not a status page records the resource in
        // mLastBad7Html. After that, canTry7Html refuses it and startSevenTask falls back to ICY.
        // Other error codes leave the state as it is.
        @Override
        public void onError(String resource, int code) {
            if (code == SevenTask.ERROR_NOT_STATUS_PAGE || code == SevenTask.ERROR_PAGE_MISSING) {
                mLastBad7Html = resource;
                removeSevenTaskStarter();
            }
        }
    };
    /**
     * Called when an ICY metadata request for the current stream finishes. It updates the title,
     * counts consecutive empty results and decides whether, and after how long, to poll again.
     */
    private IcyMetadataTask.OnCompletedListener mIcyMetadataListener = new IcyMetadataTask.OnCompletedListener() {
        @Override
        public void onCompleted(String streamTitle, String streamUrl) {
            long interval;
            boolean isConstrained = NetUtils.isNetworkConstrained(AudioService.this);
            if (isConstrained) {
                interval = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED;
            } else {
                interval = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED;
            }
            // Lower bound of 10 s on the interval. With the current constants both choices (20000
            // and 10000) already meet it.
            if (interval < 10000) {
                interval = 10000;
            }
            // An empty title, or the literal "unspecified" in any letter case, counts as no title.
            // In that case a usable StreamUrl value is shown as the title.
            if (streamTitle == null || "".equals(streamTitle) || "unspecified".equalsIgnoreCase(streamTitle)) {
                if (streamUrl != null && !"".equals(streamUrl) && !"unspecified".equalsIgnoreCase(streamUrl)) {
                    if (AudioService.this.mCurrentItem == null ||
                            !streamUrl.equals(AudioService.this.mCurrentItem.getTitle())) {
                        AudioService.this.mCurrentItem = new AudioItem.Builder(AudioService.this.mCurrentItem)
                                .setTitle(streamUrl).build();
                        updateNotification(getSongTitle());
                        broadcastNowPlayingTextChanged();
                    }
                }
                // Keep track of how many times we haven't found ICY metadata in a row and
                // use the longer re-check interval (at most one minute).
                // After the max failures in a row, stop scheduling further retrievals.
                mEmptyMetadataCounter++;
                if (isConstrained) {
                    interval = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY;
                } else {
                    interval = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY;
                }
                if (interval > 60000) {
                    interval = 60000;
                }
            } else {
                if (AudioService.this.mCurrentItem == null ||
                        !streamTitle.equals(AudioService.this.mCurrentItem.getTitle())) {
                    AudioService.this.mCurrentItem = new AudioItem.Builder(AudioService.this.mCurrentItem)
                            .setTitle(streamTitle).build();
                    updateNotification(getSongTitle());
                    broadcastNowPlayingTextChanged();
                }
                // Reset fail counter on good metadata
                mEmptyMetadataCounter = 0;
            }
            // Drops the queued starter before a new one is registered, so a single ICY poll stays
            // pending.
            removeIcyMetadataTaskStarter();
            int maxEmptyMetadatas = isConstrained ?
                    MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED :
                    MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
            // Example, unconstrained network: after the ninth empty result in a row the counter
            // reaches 9, which is not below 9, so no further poll is scheduled.
            // startIcyMetadataTask resets the counter only when the spec changes.
            if (mEmptyMetadataCounter < maxEmptyMetadatas) {
                registerIcyMetadataTaskStarter(AudioService.this.mCurrentItem.getFile(), interval);
            }
            // Clearing the reference lets the next startIcyMetadataTask for the same spec create a
            // new task instead of treating one as still running.
            mIcyMetadataTask = null;
        }
    };
    /**
     * Registered in onCreate on the application context. When audio output becomes noisy, for
     * example when headphones are unplugged, it calls onStartCommand directly with a pause intent.
     * IGNORE_PAUSE_IF_STOPPED keeps a stopped player from being prepared into Paused.
     */
    private BroadcastReceiver audioIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent localIntent = new Intent(AudioService.ACTION_PAUSE, null, context, AudioService.class);
                localIntent.putExtra(AudioService.IGNORE_PAUSE_IF_STOPPED, true);
                AudioService.this.onStartCommand(localIntent, 0, 0);
            }
        }
    };
    /* Retries playing the current item */
    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by onError and by playCurrentItem's IllegalStateException handler after they
            // swap in a fresh player and set the state to Stopped. Those flags let this second
            // attempt skip playCurrentItem's early return.
            playCurrentItem();
        }
    };
    /**
     * Pending seek in milliseconds, or -1 for none. configAndStartMediaPlayer applies it once the
     * player can seek, then clears it, and getCurrentPosition reports it until then.
     */
    private int mSeekTo = -1;
    /**
     * Target of a seek in progress, or -1. Set by configAndStartMediaPlayer and cleared in
     * onSeekComplete, so getCurrentPosition does not report the old position while the seek runs.
     */
    private int mSeekingTo = -1;
    /**
     * Set from the PLAYER_TYPE extra. Type 2 turns on the audio cache and changes both the
     * now-playing text and the notification's activity intent.
     */
    private int mPlayerType;
    /**
     * Action prefix the current PlaylistManagerReceiver was registered with, or null when none is
     * registered. The receiver ignores broadcasts while this is null.
     */
    private String mPlaylistManagerPrefix;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Assigned in onCreate. Every broadcast and the playlist receiver registration use it, so none
     * of them may run before onCreate.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Track index -1 means the playlist has no selected track. Advancing once picks the first
     * track that advanceToNextTrack yields, so there is something to play.
     */
    private void advanceToNextIfNoTrack() {
        if (mPlaylist != null && mPlaylist.getCurrentTrack() == -1) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
        }
    }

    /**
     * Both sides are compared after trimming a trailing slash, so ".../stream/" and ".../stream"
     * count as the same file. playCurrentItem and onPrepared store "" in mFileBeingPlayed to mean
     * nothing is playing, and the length check makes "" never match.
     */
    private boolean alreadyPlayingTheCurrentItem() {
        return mCurrentItem != null && mFileBeingPlayed != null && mFileBeingPlayed.length() != 0 &&
                AudioItem.trimTrailingSlash(mFileBeingPlayed).equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile()));
    }

    /**
     * Same comparison as above, made against the file that prepareAsync was last given.
     * playCurrentItem and onPrepared clear it to "".
     */
    private boolean alreadyPreparingTheCurrentItem() {
        return mCurrentItem != null && mFileBeingPrepared != null && mFileBeingPrepared.length() != 0 &&
                AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile()));
    }

    /**
     * Compares the file being prepared with the playlist's selected item, not with mCurrentItem.
     * processPlayRequest can then keep a preparation that already targets the track being asked
     * for.
     */
    private boolean alreadyPreparingTheCurrentItemInPlaylist() {
        return mPlaylist != null && mPlaylist.getCurrentItem() != null && mFileBeingPrepared != null &&
                mFileBeingPrepared.length() != 0 &&
                AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(AudioItem.trimTrailingSlash(mPlaylist.getCurrentItem().getFile()));
    }

    /**
     * The cache service is started as well as bound, so it keeps running after this service
     * unbinds. mBindingToCache stops a second bind while the first is pending, and
     * isUsingAudioCache also counts that pending state.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.Lanrenix.AbdulrhmanMosad.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * A null spec is never tried. A spec equal to the last URL that returned a bad status page is
     * refused, which sends startSevenTask to the ICY fallback.
     */
    private boolean canTry7Html(String spec) {
        return spec != null && !spec.equals(mLastBad7Html);
    }

    /**
     * Clearing the builder makes the next setUpAsForeground or updateNotification create a new
     * one, so no ticker or text from the previous track is carried over.
     */
    private void cancelNotification() {
        mNotificationManager.cancel(getNotificationId());
        mNotificationBuilder = null;
    }

    /**
     * Compares files only. Two playlist entries with the same URL count as the same track even at
     * different indexes.
     */
    private boolean currentTrackHasSameFileAsPlaylistTrack(int trackIndex) {
        return mPlaylist != null && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getItem(trackIndex));
    }

    /**
     * The static map is shared by every instance and filled by putLoadedPlaylist. It returns null
     * when nothing was ever stored or the last playlist was removed.
     */
    static Playlist getLoadedPlaylist(String playlistId) {
        if (loadedPlaylists != null) {
            return loadedPlaylists.get(playlistId);
        }
        return null;
    }

    /**
     * Maximum number of consecutive empty ICY results, read again on each call so a change in
     * network conditions takes effect at the next start.
     */
    private static int getMaxEmptyMetadatas(Context context) {
        return (NetUtils.isNetworkConstrained(context)) ?
        MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED :
        MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
    }

    /**
     * How long, in milliseconds, an IcyMetadataTask may search for the metadata header: 15 s on a
     * constrained network and 4 minutes otherwise.
     */
    private static long getMaxIcyMetadataHeaderSearchTime(Context context) {
        return (NetUtils.isNetworkConstrained(context)) ? 15000L : 240000L;
    }

    /**
     * Stops fully. The state goes to Stopped first, so the cache status and the broadcast happen
     * before the player, notification and Wi-Fi lock are released and focus is given up. Listeners
     * then get an error with an empty message.
     */
    private void handleError() {
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError("");
    }

    /**
     * Same teardown as the version without a message, but a non-empty message is also shown as a
     * short Toast and sent with the error broadcast.
     */
    private void handleError(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError(message);
    }

    /**
     * True when the wrapper reports playing or paused. Only then is its current position
     * meaningful enough to save to the cache.
     */
    private boolean isPlayingOrPaused() {
        return mPlayer != null && (mPlayer.isPlaying() || mPlayer.isPaused());
    }

    private boolean isPreparing() {
        return mPlayer != null && mPlayer.getState() == MediaPlayerWrapper.State.PREPARING;
    }

    private boolean isShoutcast() {
        return mCurrentItem != null && mCurrentItem.getTrackType() != null && mCurrentItem.getTrackType().isShoutcast();
    }

    /**
     * Used when the requested item is the one already loaded. A live player is kept if it is
     * playing, paused or still preparing this same file. Only otherwise does it fall back to
     * playCurrentItem, which returns early because playCurrentItem syncs the track index itself.
     */
    private void playSameFile() {
        boolean alreadyPlaying = alreadyPlayingTheCurrentItem();
        if (mState == State.Playing && isPlaying() && alreadyPlaying) {
            tryToGetAudioFocus();
            setState(State.Playing);
        } else if (mState == State.Paused && isPaused() && alreadyPlaying) {
            resumePlaybackFromPaused(false, true);
        } else if (mState == State.Preparing && mPlayer != null &&
                mPlayer.getState() == MediaPlayerWrapper.State.PREPARING && alreadyPreparingTheCurrentItem()) {
            tryToGetAudioFocus();
        } else {
            playCurrentItem();
            return;
        }
        // Brings mCurrentTrack in line with the playlist and broadcasts a track change if the
        // index moved, for example a duplicate entry of the same file at another index.
        updateCurrentTrack();
    }

    /**
     * True when the loaded playlist has another ID than the one last played from, or its selected
     * item is not equal to mCurrentItem. processPlayRequest uses this to restart playback when
     * neither applies.
     */
    private boolean playlistHasChanged() {
        if (mPlaylist != null && mCurrentItem != null) {
            AudioItem playlistItem = mPlaylist.getCurrentItem();
            return (mCurrentPlaylistId != null && !mCurrentPlaylistId.equals(mPlaylist.getPlaylistId())) ||
                    !mCurrentItem.equals(playlistItem);
        }
        return false;
    }

    /**
     * The map is created lazily with room for about 8 entries. A null playlist or ID is ignored,
     * and a playlist with an existing ID replaces the stored one.
     */
    static void putLoadedPlaylist(Playlist playlist) {
        if (playlist != null) {
            String playlistId = playlist.getPlaylistId();
            if (playlistId != null) {
                if (loadedPlaylists == null) {
                    loadedPlaylists = MapUtils.newHashMapForExpectedSize(8);
                }
                loadedPlaylists.put(playlistId, playlist);
            }
        }
    }

    /**
     * At most one receiver is registered at a time. A new prefix replaces the old registration,
     * and the same prefix keeps it. The filter covers the five playlist-manager outcomes handled
     * in PlaylistManagerReceiver.
     */
    private void registerPlaylistManagerReceiver(String prefix) {
        if (prefix != null) {
            if (mPlaylistManagerReceiver != null && !prefix.equals(mPlaylistManagerPrefix)) {
                unregisterPlaylistManagerReceiver();
            }
            if (mPlaylistManagerReceiver == null) {
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
                filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                mPlaylistManagerReceiver = new PlaylistManagerReceiver();
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
                mPlaylistManagerPrefix = prefix;
            }
        }
    }

    /**
     * The map is set back to null once it is empty, so getLoadedPlaylist then returns null without
     * a lookup.
     */
    static void removeLoadedPlaylist(String playlistId) {
        if (loadedPlaylists != null) {
            loadedPlaylists.remove(playlistId);
            if (loadedPlaylists.isEmpty()) {
                loadedPlaylists = null;
            }
        }
    }

    /**
     * Unlike putLoadedPlaylist, this only swaps in a playlist whose ID is already stored and never
     * adds a new entry.
     */
    static void replaceLoadedPlaylist(Playlist playlist) {
        if (playlist != null && loadedPlaylists != null) {
            String playlistId = playlist.getPlaylistId();
            if (playlistId != null && loadedPlaylists.containsKey(playlistId)) {
                loadedPlaylists.put(playlistId, playlist);
            }
        }
    }

    /**
     * Works out whether the current item and the playlist's selected item share a file and passes
     * that on as sameFile.
     */
    private void resumePlaybackFromPaused(boolean reloadItem) {
        resumePlaybackFromPaused(reloadItem,
                (mPlaylist != null && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem())));
    }

    /**
     * With a playlist, playback resumes on the existing player; without one, the track is prepared
     * from scratch. When reloadItem is set, the current item is taken from the playlist again, and
     * a different file, or no item at all, sends it through playCurrentTrackInPlaylist instead.
     */
    private void resumePlaybackFromPaused(boolean reloadItem, boolean sameFile) {
        if (mPlaylist != null) {
            if (reloadItem) {
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                mCurrentItem = mPlaylist.getCurrentItem();
                if (!sameFile || mCurrentItem == null) {
                    advanceToNextIfNoTrack();
                    playCurrentTrackInPlaylist();
                    return;
                }
                // For Shoutcast, an ICY task still running for another URL is cancelled, so
                // configAndStartMediaPlayer's startSevenTask begins fresh for this stream. For
                // other tracks, a known title is broadcast at once.
                if (mCurrentItem.getTrackType().isShoutcast()) {
                    if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this) && mIcyMetadataTask != null &&
                            !mIcyMetadataTask.getSpec().equals(mCurrentItem.getFile())) {
                        cancelIcyMetadataTask();
                    }
                } else if (mCurrentItem.getTitle() != null && mCurrentItem.getTitle().length() > 0) {
                    broadcastNowPlayingTextChanged();
                }
            }
            // Focus is requested before the state change, so configAndStartMediaPlayer sees the
            // new focus level and either starts the player or leaves it paused.
            tryToGetAudioFocus();
            setState(State.Playing);
            setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            configAndStartMediaPlayer();
        } else {
            advanceToNextIfNoTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /**
     * Moves the playlist's selection and broadcasts BROADCAST_TRACK_CHANGED only when the index
     * differs from the last one this service recorded.
     */
    private void setCurrentTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(trackIndex);
        }
        if (trackIndex != mCurrentTrack) {
            mCurrentTrack = trackIndex;
            broadcastTrackChange(trackIndex);
        }
    }

    /**
     * Same as setCurrentTrack without the broadcast.
     */
    private void setCurrentTrackPrivately(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(trackIndex);
        }
        mCurrentTrack = trackIndex;
    }

    /**
     * Does nothing while a bind is still pending. Once bound, it clears both flags and the service
     * reference, so cache updates stop at once.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
            mPlaylistManagerPrefix = null;
        }
    }

    /**
     * Takes the index from the playlist, the reverse of setCurrentTrack, and broadcasts only when
     * it changed.
     */
    private void updateCurrentTrack() {
        if (mPlaylist != null) {
            int trackIndex = mPlaylist.getCurrentTrack();
            if (trackIndex != mCurrentTrack) {
                mCurrentTrack = trackIndex;
                broadcastTrackChange(trackIndex);
            }
        }
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    void broadcastError(String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(ERROR_MESSAGE, message);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * The text is worked out by getNowPlayingText at send time, so it reflects the current state,
     * for example the buffering text while Preparing.
     */
    void broadcastNowPlayingTextChanged() {
        Intent i = new Intent();
        i.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * The file is sent as "" when there is no current item, so receivers can tell which item the
     * position belongs to.
     */
    void broadcastPositionChanged(int position) {
        Intent i = new Intent();
        i.setAction(BROADCAST_POSITION_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(SEEK_POSITION, position);
        i.putExtra(FILE, (mCurrentItem != null ? mCurrentItem.getFile() : ""));
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * The state goes out as its enum name string, together with the player type and the current
     * item, which may be null.
     */
    void broadcastStateChange(State state) {
        Intent i = new Intent();
        i.setAction(BROADCAST_STATE_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATE, state.name());
        i.putExtra(PLAYER_TYPE, getPlayerType());
        i.putExtra(CURRENT_ITEM, mCurrentItem);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastTrackChange(int trackIndex) {
        Intent i = new Intent();
        i.setAction(BROADCAST_TRACK_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(TRACK_INDEX, trackIndex);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * The queued starter is removed before the running task is cancelled, so a delayed starter
     * cannot start a new task afterwards.
     */
    protected void cancelIcyMetadataTask() {
        removeIcyMetadataTaskStarter();
        if (mIcyMetadataTask != null) {
            mIcyMetadataTask.cancel(true);
            mIcyMetadataTask = null;
        }
    }

    /**
     * No starter is involved here, because media metadata is fetched once per item and never
     * polled.
     */
    protected void cancelMediaMetadataTask() {
        if (mMediaMetadataTask != null) {
            mMediaMetadataTask.cancel(true);
            mMediaMetadataTask = null;
        }
    }

    /**
     * Same order as cancelIcyMetadataTask: starter first, then the running task.
     */
    protected void cancelSevenTask() {
        removeSevenTaskStarter();
        if (mSevenTask != null) {
            mSevenTask.cancel(true);
            mSevenTask = null;
        }
    }

    /**
     * Applies the current focus level to the player and starts it. It is called after preparation,
     * on resume and on focus changes. With no focus and no ducking it pauses and returns early, so
     * the looping, seek and start steps run only when playback may be heard.
     */
    void configAndStartMediaPlayer() {
        if (mPlayer == null) {
            return;
        }
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                // The pause position is saved in the cache, so a cached item can resume from there
                // later.
                if (mAudioCacheService != null && mCurrentItem != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                // Remembers that this pause came from lost focus, so a later start here restores
                // the Playing state and the playing notification.
                mLostFocusWhilePlaying = true;
                AudioService.this.updateNotification(AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }
            return;
        } else if (this.mAudioFocus == AudioFocus.NoFocusCanDuck) {
            // We're permitted to play, but only if we 'duck', i.e. lower
            // the volume to a very low
            // so that the delivery of the announcement can be heard.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME)) {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME)) {
                mPlayer.setVolume(1.0f, 1.0f);
            }
        }
        // Looping is switched on only for ONE_TRACK repeat. In that case the player repeats the
        // track itself, so onCompletion does not run for it.
        if (mPlaylist != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
            mPlayer.setLooping(mPlaylist.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
        }
        // The pending seek is cleared even when the player cannot seek yet, so it is applied at
        // most once. It is skipped when the player is already at that position.
        if (mSeekTo != -1) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                if (mPlayer.getCurrentPosition() != mSeekTo) {
                    mSeekingTo = mSeekTo;
                    mPlayer.seekTo(mSeekTo);
                }
            }
            mSeekTo = -1;
        }
        // When the start follows a focus loss, setState(Playing) runs again so the cache status
        // and listeners get the resumed state.
        if (!mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.START)) {
            mPlayer.start();
            if (mLostFocusWhilePlaying) {
                setState(State.Playing);
                AudioService.this.updateNotification(AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                mLostFocusWhilePlaying = false;
            }
        }
        // Each start also starts metadata retrieval: the 7.html/ICY cycle for Shoutcast items, or
        // a single media-metadata lookup when a plain item has no title.
        if (mCurrentItem != null) {
            if (mCurrentItem.getTrackType().isShoutcast()) {
                startSevenTask(mCurrentItem.getFile());
            } else {
                if (mCurrentItem.getTitle() == null || mCurrentItem.getTitle().length() == 0) {
                    setCurrentItemTitleFromMediaMetadata();
                }
            }
        }
    }

    /**
     * The first call creates the wrapper, sets a partial wake lock for playback and registers this
     * service for every player callback. Later calls reuse the wrapper: it is reset when the
     * player allows it, or its underlying player is replaced otherwise.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            // make sure there's a MediaPlayer
            mPlayer = new MediaPlayerWrapper();

            // make sure the MediaPlayer will acquire a wake-lock while
            // playing. If we don't do
            // that, the CPU might go to sleep while the song is playing,
            // causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnInfoListener(this);
        } else {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            } else {
                mPlayer.getNewMediaPlayer();
            }
        }
    }

    /**
     * Returns AudioItem.emptyItem() instead of null, so callers need no null check.
     */
    public AudioItem getCurrentItem() {
        if (mCurrentItem != null) {
            return mCurrentItem;
        } else {
            return AudioItem.emptyItem();
        }
    }

    /**
     * Order of precedence: a pending seek that has not been applied, then a seek in progress, then
     * the player's own position. It returns -1 when there is no player.
     */
    public int getCurrentPosition() {
        if (mSeekTo >= 0) {
            return mSeekTo;
        }
        if (mSeekingTo >= 0) {
            return mSeekingTo;
        }
        return (mPlayer != null ? mPlayer.getCurrentPosition() : -1);
    }

    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    public String getCurrentTrackTitle() {
        return getSongTitle();
    }

    /**
     * Returns -1 unless the state is Playing or Paused, when the player has a prepared source to
     * measure.
     */
    public int getDuration() {
        if (mPlayer != null && (mState == State.Playing || mState == State.Paused)) {
            return mPlayer.getDuration();
        }
        return -1;
    }

    /**
     * Built once for API 26 and higher and reused, so requestFocus and abandonFocus get the same
     * request object. Delayed focus gain is accepted, and ducking is reported to the listener
     * instead of being handled by the system.
     */
    AudioFocusRequest getFocusRequest() {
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
     * Fixed ID 1, shared by startForeground, notify and cancel, so each of them acts on the single
     * playback notification.
     */
    int getNotificationId() {
        return 1;
    }

    /**
     * Example: title "Song", description "Live" and player type other than 2 give "Song (Live)".
     * With no title the file path is used. While Preparing a streamed item, the buffering text is
     * returned in place of either.
     */
    String getNowPlayingText() {
        if (mCurrentItem == null || mCurrentItem.getFile() == null || "".equals(mCurrentItem.getFile())) {
            return getString(R.string.no_track);
        }
        String title = mCurrentItem.getTitle();
        if (title == null || "".equals(title)) {
            title = mCurrentItem.getFile();
        }
        String description;
        if (mPlayerType != 2) {
            description = mCurrentItem.getDescription();
            if (description != null && !"".equals(description)) {
                title = title + " (" + description + ")";
            }
        }
        if (mState == State.Preparing && !mCurrentItem.isAsset() && !mCurrentItem.isExternal()) {
            // Show buffering message only if dealing with streams (online audio)
            return getString(R.string.buffering);
        }
        return title;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /**
     * Built once with music content and media usage. It is used both for the player's attributes
     * and for the focus request.
     */
    AudioAttributes getPlaybackAttributes() {
        if (mPlaybackAttributes == null) {
            mPlaybackAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }
        return mPlaybackAttributes;
    }

    int getPlayerType() {
        return mPlayerType;
    }

    Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * With no playlist this reports SEQUENTIAL, and getRepeatMode below reports OFF.
     */
    public Playlist.PlaylistMode getPlaylistMode() {
        if (mPlaylist != null) {
            return mPlaylist.getPlaylistMode();
        }
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (mPlaylist != null) {
            return mPlaylist.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Like getNowPlayingText but without the description or the buffering text. Notifications use
     * it as the base text.
     */
    String getSongTitle() {
        if (mCurrentItem == null || mCurrentItem.getFile() == null || "".equals(mCurrentItem.getFile())) {
            return getString(R.string.no_track);
        }
        String title = mCurrentItem.getTitle();
        if (title != null && !"".equals(title)) {
            return title;
        }
        return mCurrentItem.getFile();
    }

    public State getState() {
        return mState;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getUrlAction() {
        return ACTION_URL;
    }

    /**
     * Abandons focus only when it is held. The state goes back to NoFocusNoDuck only if the helper
     * reports success, so a failed abandon leaves Focused.
     */
    void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        } else if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * True only for Playing or Paused, where a player holds a prepared source.
     */
    public boolean isAlive() {
        return (mState != State.Stopped && mState != State.Preparing);
    }

    public boolean isAssetDataSource() {
        return mPlayer != null && mPlayer.isAssetDataSource();
    }

    public boolean isExternalDataSource() {
        return mPlayer != null && mPlayer.isExternalDataSource();
    }

    public boolean isPaused() {
        return mPlayer != null && mPlayer.getState() == MediaPlayerWrapper.State.PAUSED;
    }

    public boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    public boolean isRemoteDataSource() {
        return mPlayer != null && mPlayer.isRemoteDataSource();
    }

    public boolean isStopped() {
        return (mState == State.Stopped);
    }

    /**
     * Counts a bind still in progress as using the cache.
     */
    public boolean isUsingAudioCache() {
        return (mUseAudioCache && (mBoundToCache || mBindingToCache));
    }

    /**
     * Hands clients a LocalBinder wrapping this instance, so bound components call the public
     * methods directly, in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Not called for ONE_TRACK repeat, because the player loops on its own. The cache position is
     * reset to 0 so a finished item replays from the start. The playlist then decides whether
     * another track follows. The notification is dropped so the next track shows a ticker when it
     * becomes ready.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelMediaMetadataTask();
        cancelSevenTask();
        if (mPlaylist != null) {
            if (mAudioCacheService != null && mCurrentItem != null) {
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }
            boolean moreTracks = mPlaylist.onTrackFinished();
            if (moreTracks) {
                cancelNotification();
                mShowTickerText = true;
                playCurrentTrackInPlaylist();
            } else {
                // With no tracks left, stop and keep the playlist's selected item, or null when it
                // has none, as the current item so later requests start from there.
                processStopRequest();
                if (mPlaylist.getCurrentTrack() == -1) {
                    mCurrentItem = null;
                } else {
                    mCurrentItem = mPlaylist.getCurrentItem();
                }
            }
        }
    }

    /**
     * Sets up the long-lived parts: noisy-output receiver, local broadcast manager, Wi-Fi lock,
     * notification channel and focus helper. Before FROYO there is no helper and focus counts as
     * always held. The cache is bound here only if it was already turned on.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Pause playback when the audio output becomes noisy
        try {
            // Registered on the application context, matching the unregister call in onDestroy. A
            // failed registration is ignored.
            getApplicationContext().registerReceiver(audioIntentReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignore) {
            // try-catch block shouldn't be necessary but silently ignore just in case
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-AudioService");
        // Not reference counted, so a single release drops the lock no matter how many times
        // playCurrentItem acquired it for streams.
        if (mWifiLock != null) {
            mWifiLock.setReferenceCounted(false);
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and higher, notifications need a channel. It is created with low importance
        // and no lights, vibration or badge, so the ongoing playback notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(this.CHANNEL_ID,
                    this.getString(R.string.status_playing),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            this.mNotificationManager.createNotificationChannel(mChannel);
        }

        // Use the AudioFocusHelper where available; otherwise assume we always have focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused;
        }
        if (mUseAudioCache) {
            bindToAudioCache();
        }
    }

    /**
     * Tears down in dependency order. Receivers and the cache binding go first, then metadata
     * starters and tasks and any queued retry, then the player, notification and Wi-Fi lock, and
     * focus last. setState(Stopped) still reaches the cache service if it is connected.
     */
    @Override
    public void onDestroy() {
        // Stop listening for noisy audio events
        //noinspection EmptyCatchBlock
        try {
            getApplicationContext().unregisterReceiver(audioIntentReceiver);
        } catch (Exception ignore) {
            // try-catch block shouldn't be necessary but silently ignore just in case
        }
        unbindFromAudioCache();
        unregisterPlaylistManagerReceiver();
        cancelIcyMetadataTask();
        removeIcyMetadataTaskStarter();
        cancelSevenTask();
        removeSevenTaskStarter();
        cancelMediaMetadataTask();
        mHandler.removeCallbacks(mRetryRunnable);
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();

        super.onDestroy();
    }

    /**
     * Only errors raised while preparing get a retry. The first one swaps in a fresh player and
     * posts mRetryRunnable. A Shoutcast stream first has its status page checked. A second error
     * in a row, or an error at any other stage, ends in handleError. Returning true tells
     * MediaPlayer the error was handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors while preparing get one retry with a fresh media player
        if (mPlayer != null && mPlayer.getLastAction() == MediaPlayerWrapper.Action.PREPARE_ASYNC) {
            if (!mRetryingAfterError) {
                // On Shoutcast streams a prepare error may mean the station is down. The status
                // page decides: an empty or unreadable result, or an offline stream, reports an
                // error, and an online stream is retried once.
                if (isShoutcast() && (canTry7Html(mCurrentItem.getFile()))) {
                    // This may be an error that occurs on Shoutcast streams.  Retrieve the 7.html status page to ensure the stream is still up
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData metadata) {
                            if (metadata == null || metadata == SevenData.emptyItem()) {
                                handleError(getString(R.string.error_accessing_audio_file));
                            } else if (!metadata.isStreamOnline()) {
                                handleError(getString(R.string.shoutcast_stream_offline));
                            } else {
                                // The flag is checked again because the status page arrives
                                // asynchronously, and another error may already have started a
                                // retry in the meantime.
                                if (!mRetryingAfterError) {
                                    // Avoid looping if this is not the first error since the last successful playback or prepare
                                    mHandler.postDelayed(mRetryRunnable, 100);
                                    mPlayer.getNewMediaPlayer();
                                    // The state is set to Stopped directly, without setState, so
                                    // playCurrentItem's early return for an item already preparing
                                    // cannot skip the retry.
                                    mState = State.Stopped;
                                    mRetryingAfterError = true;
                                } else {
                                    handleError(getString(R.string.error_accessing_audio_file));
                                }
                            }
                            mSevenTask = null;
                        }

                        @Override
                        public void onError(String resource, int code) {
                            if (code == SevenTask.ERROR_NOT_STATUS_PAGE || code == SevenTask.ERROR_PAGE_MISSING) {
                                mLastBad7Html = resource;
                                removeSevenTaskStarter();
                            }
                        }
                    };
                    mSevenTask = new SevenTask(listener);
                    mSevenTask.execute(mCurrentItem.getFile());
                    // Returns without a retry for now. The listener above decides later whether to
                    // retry or report the error.
                    return true;
                }
                // Avoid looping if this is not the first error since the last successful playback or prepare
                mHandler.postDelayed(mRetryRunnable, 10);
                mPlayer.getNewMediaPlayer();
                mState = State.Stopped;
                mRetryingAfterError = true;
                return true;
            }
            // Second prepare error in a row: the flag is cleared so a later, unrelated request
            // gets its own retry, and the error is reported below.
            mRetryingAfterError = false;
        }
        handleError(getString(R.string.error_accessing_audio_file));
        return true; // true indicates we handled the error
    }

    /**
     * Sets the level to full focus. The player is reconfigured only if playback is meant to be
     * running, which restores full volume or restarts a player paused by focus loss.
     */
    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mState == State.Playing)
            configAndStartMediaPlayer();
    }

    /**
     * Shows a Toast whenever the player starts buffering. Every other info code is ignored, though
     * each still returns true.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG).show();
                break;
        }
        return true;
    }

    /**
     * Records whether ducking is allowed and reconfigures only a player that is actually playing,
     * which lowers the volume or pauses it. A paused or stopped player is left alone.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * The preparation has finished, so both retry flags are cleared. If a pause arrived during
     * preparation, the state is Paused and the prepared player is kept but not started. Otherwise
     * the state becomes Playing and the player is started through configAndStartMediaPlayer.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mFileBeingPrepared = "";
        mRetryingAfterError = false;
        mRetryingAfterIllegalState = false;
        if (mState == State.Paused) {
            cancelNotification();
            // "" marks nothing playing, so alreadyPlayingTheCurrentItem stays false and
            // playSameFile takes its full restart path.
            mFileBeingPlayed = "";
        } else {
            String notificationText;
            setState(State.Playing);
            mFileBeingPlayed = (mCurrentItem != null ? mCurrentItem.getFile() : "");
            notificationText = AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
            // After onCompletion, the notification is rebuilt through startForeground with a
            // ticker. Otherwise the existing notification is just updated.
            if (mShowTickerText) {
                cancelNotification();
                setUpAsForeground(notificationText, notificationText);
                mShowTickerText = false;
            } else {
                updateNotification(notificationText, null);
            }
            configAndStartMediaPlayer();
        }
        broadcastNowPlayingTextChanged();
    }

    /**
     * Ends the seek window, so getCurrentPosition reads the player again.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mSeekingTo = -1;
    }

    /**
     * Sends each action to its handler. Unknown actions and null intents, such as a system
     * restart, do nothing. Returning START_NOT_STICKY stops the system from recreating the service
     * with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                boolean ignorePauseIfStopped = intent.getBooleanExtra(IGNORE_PAUSE_IF_STOPPED, false);
                processPauseRequest(ignorePauseIfStopped);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_START.equals(action)) {
                // A missing extra (-1) leaves the current player type and cache setting as they
                // are. Type 2 turns on the audio cache, and any other type turns it off.
                int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    setUseAudioCache(playerType == 2);
                }
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        // Don't recreate the service after it is killed until a new start intent is received.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    /**
     * Sets up and asynchronously prepares mCurrentItem on a reset or new player, then shows the
     * loading notification. onPrepared starts it. Errors end in handleError, except that the first
     * IllegalStateException is retried once after 100 ms.
     */
    void playCurrentItem() {
        updateCurrentTrack();
        // Skips a duplicate request while the same file is already preparing. The retry paths set
        // a retry flag or Stopped to get past this check.
        if (mState == State.Preparing && !mRetryingAfterIllegalState && !mRetryingAfterError && alreadyPreparingTheCurrentItem()) {
            if (isPreparing()) {
                return;
            }
        }
        // Both markers are cleared before the new attempt, so a failure below does not leave an
        // old file looking prepared or playing.
        mFileBeingPrepared = "";
        mFileBeingPlayed = "";
        if (mCurrentItem != null) {
            tryToGetAudioFocus();
            try {
                String url = mCurrentItem.getFile();
                if (url != null) {
                    mIsStreaming = mCurrentItem.isStreaming();
                    createMediaPlayerIfNeeded();
                    // API 21 and higher take audio attributes. Older versions only take the music
                    // stream type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mPlayer.setAudioAttributes(getPlaybackAttributes());
                    } else {
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    // Asset paths are relative to the playlist folder. With folder "audio" and
                    // file "a.mp3" this opens "audio/a.mp3"; with no playlist or an empty folder,
                    // "a.mp3" is used. The descriptor is closed right after setDataSource.
                    if (mCurrentItem.isAsset()) {
                        String folder = (mPlaylist != null ? mPlaylist.getFolder() : "");
                        String path = (folder == null || "".equals(folder) ? url : folder + "/" + url);
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else {
                        // If we are using the audio cache and the file is present there, then use it
                        if (mAudioCacheService != null && mAudioCacheService.isCached(url)) {
                            String uri;
                            // Jelly Bean and later get the cache file path. Older versions get a
                            // URI form of the cached file.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                uri = mAudioCacheService.getCacheFilePath(url);
                            } else {
                                uri = mAudioCacheService.getCacheFileUri(url);
                            }
                            mPlayer.setDataSource(uri);
                            mAudioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                        } else {
                            mPlayer.setDataSource(url);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                            }
                        }
                        // Shoutcast metadata starts while the stream is still preparing, so the
                        // title can appear before playback begins.
                        if (mCurrentItem.getTrackType().isShoutcast()) {
                            startSevenTask(url);
                        }
                    }
                    // State and notification change before prepareAsync, so a prepared callback
                    // always finds Preparing, or Paused if a pause came in between, and never an
                    // older state.
                    setState(State.Preparing);
                    AudioService.this.setUpAsForeground(AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_loading) + ")");
                    mFileBeingPrepared = url;
                    mPlayer.prepareAsync();
                    // Reaching this line means the setup succeeded, so a later
                    // IllegalStateException gets its own retry.
                    mRetryingAfterIllegalState = false;
                    try {
                        // Streams hold the Wi-Fi lock while they play. Local and cached sources
                        // release any lock left from an earlier stream.
                        if (mIsStreaming) {
                            // Lock Wifi alive if we are playing streaming audio
                            mWifiLock.acquire();
                        } else {
                            if (mWifiLock.isHeld()) {
                                mWifiLock.release();
                            }
                        }
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                } else {
                    handleError(getString(R.string.error_current_item_has_no_file));
                }
            } catch (IllegalStateException e) {
                // On the first failure the player is reset, or replaced if reset is not allowed or
                // itself fails, and playCurrentItem runs again after 100 ms. A second failure in a
                // row clears the flag and reports a stream error.
                if (!mRetryingAfterIllegalState) {
                    // Avoid looping if this is not the first IllegalStateException since the last successful playback or prepare
                    mRetryingAfterIllegalState = true;

                    // Reset the media player and retry preparing
                    mHandler.postDelayed(mRetryRunnable, 100);

                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                        try {
                            //noinspection ConstantConditions
                            mPlayer.unprotected().reset();
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                            mPlayer.getNewMediaPlayer();
                            mState = State.Stopped;
                        }
                    } else {
                        mPlayer.getNewMediaPlayer();
                        mState = State.Stopped;
                    }
                } else {
                    mRetryingAfterIllegalState = false;
                    e.printStackTrace();
                    handleError(getString(R.string.audio_stream_error));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                handleError(getString(R.string.error_accessing_audio_file));
            } catch (IOException e) {
                e.printStackTrace();
                handleError(getString(R.string.error_accessing_audio_file));
            }
        } else {
            handleError(getString(R.string.no_track));
        }
    }

    /**
     * Works out whether the current item and the playlist's selected item share a file, and passes
     * that on.
     */
    void playCurrentTrackInPlaylist() {
        playCurrentTrackInPlaylist((mPlaylist != null && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem())));
    }

    /**
     * Sends the playlist's selected track down one of three paths. An equal item goes to
     * playSameFile. The same file with different details, such as another title, keeps the player
     * but refreshes the title and metadata. Any other track cancels all metadata work and prepares
     * from scratch.
     */
    void playCurrentTrackInPlaylist(boolean sameTrack) {
        if (mPlaylist != null) {
            // sameItem requires full equality, while sameTrack only needs a matching file. A
            // duplicate entry with another title counts as sameTrack but not as sameItem.
            boolean sameItem = (sameTrack && mCurrentItem != null && mCurrentItem.equals(mPlaylist.getCurrentItem()));
            mCurrentItem = mPlaylist.getCurrentItem();
            if (mCurrentItem != null) {
                boolean sameList = (mCurrentPlaylistId != null && mCurrentPlaylistId.equals(mPlaylist.getPlaylistId()));
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                // The foreground notification is set up again only when playback moves to another
                // playlist, so within a list the existing notification stays.
                if (!sameList) {
                    setUpAsForeground(AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                }
                if (sameItem) {
                    playSameFile();
                    return;
                } else if (sameTrack) {
                    updateNotification(AudioService.this.getSongTitle());
                    if (mCurrentItem.getTrackType().isShoutcast()) {
                        startSevenTask(mCurrentItem.getFile());
                    } else {
                        if (mCurrentItem.getTitle() == null || mCurrentItem.getTitle().length() == 0) {
                            setCurrentItemTitleFromMediaMetadata();
                        } else {
                            broadcastNowPlayingTextChanged();
                        }
                    }
                    playSameFile();
                    return;
                }
                // Metadata tasks for the previous track are cancelled before preparing, so their
                // results cannot overwrite the new item's title.
                cancelIcyMetadataTask();
                cancelMediaMetadataTask();
                cancelSevenTask();
                playCurrentItem();
            } else {
                mCurrentPlaylistId = null;
                handleError(getString(R.string.no_current_track));
            }
        } else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * Builds a URI item from the arguments and marks it with track index -2, which stands for no
     * playlist track. Metadata work for the previous item is cancelled before preparing.
     */
    void playFromUrl(String url, String name, String notes) {
        mCurrentItem = new AudioItem.Builder()
                .setFile(url)
                .setTitle(name)
                .setDescription(notes)
                .setTrackType(AudioItem.TrackType.URI)
                .build();
        setCurrentTrack(-2);
        tryToGetAudioFocus();
        cancelIcyMetadataTask();
        cancelMediaMetadataTask();
        cancelSevenTask();
        playCurrentItem();
    }

    /**
     * Always moves forward as a manual advance. Without a playlist it reports that there is
     * nothing to play.
     */
    void playNextTrackInPlaylist() {
        if (mPlaylist != null) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            playCurrentTrackInPlaylist();
        } else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * Same handling as processPauseRequest for Playing and Preparing, but it never touches a
     * stopped or paused player.
     */
    void processPauseIfPlayingRequest() {
        if (mState == State.Playing) {
            // The Paused state is set before pausing, so setState saves the position to the cache
            // while the player still reports it. The notification is dropped but the player kept,
            // so a resume needs no new preparation.
            if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                // Pause media player
                setState(State.Paused);
                mPlayer.pause();
                if (mAudioCacheService != null && mCurrentItem != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                relaxResources(false, true); // keep the mediaplayer but drop the notification
                giveUpAudioFocus();
            }
        } else if (mState == State.Preparing) {
            // Pause preparing
            setState(State.Paused);
            relaxResources(false, true); // keep the mediaplayer but drop the notification
            giveUpAudioFocus();
        }
    }

    /**
     * Pauses playing or preparing audio. From Stopped, unless told to ignore it, it prepares the
     * playlist's current track and leaves it paused, so a later play resumes immediately.
     */
    void processPauseRequest(boolean ignorePauseIfStopped) {
        if (mState == State.Playing) {
            if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                // Pause media player
                setState(State.Paused);
                mPlayer.pause();
                if (mAudioCacheService != null && mCurrentItem != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                relaxResources(false, true); // keep the mediaplayer but drop the notification
                giveUpAudioFocus();
            }
        } else if (mState == State.Preparing) {
            // Pause preparing
            setState(State.Paused);
            relaxResources(false, true); // keep the mediaplayer but drop the notification
            giveUpAudioFocus();
        } else if (mState == State.Stopped && !ignorePauseIfStopped) {
            // Restart, prepare, and pause the current track
            if (mPlaylist != null) {
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                mCurrentItem = mPlaylist.getCurrentItem();
            } else {
                mCurrentPlaylistId = null;
            }
            // playCurrentItem leaves the state Preparing. Switching to Paused right after means
            // onPrepared keeps the prepared player without starting it.
            playCurrentItem();
            setState(State.Paused);
            relaxResources(false, true); // keep the mediaplayer but drop the notification
            giveUpAudioFocus();
        }
    }

    /**
     * Resumes only when the AUDIO_ITEM extra equals the current item, so a stale request for
     * another item cannot restart playback. The position is saved to the cache first if the cache
     * already tracks this file.
     */
    void processPlayIfPausedRequest(Intent intent) {
        if (mState == State.Paused) {
            if (mCurrentItem != null) {
                AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
                if (mCurrentItem.equals(item)) {
                    if (mAudioCacheService != null && isPlayingOrPaused() && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) && mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                    tryToGetAudioFocus();
                    mRetryingAfterError = false;
                    mRetryingAfterIllegalState = false;
                    setState(State.Playing);
                    AudioService.this.setUpAsForeground(AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                    configAndStartMediaPlayer();
                }
            }
        }
    }

    /**
     * Handles play requests. When the playlist is already loaded, or no playlist is named, it
     * resumes, keeps or restarts playback depending on the state and the requested track.
     * Otherwise it asks for the playlist to be loaded and keeps the intent until the load result
     * arrives.
     */
    void processPlayRequest(Intent intent) {
        String playlistId = intent.getStringExtra(PLAYLIST_ID);
        if (playlistId == null || (mPlaylist != null && playlistId.equals(mPlaylist.getPlaylistId()))) {
            // Saves the position of the item being left, but only for files the cache already
            // tracks.
            if (mAudioCacheService != null && mCurrentItem != null && isPlayingOrPaused() && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) &&
                    mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
            }
            int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(SEEK_TO, 0);
            int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
            if (playerType != -1) {
                setPlayerType(playerType);
                setUseAudioCache(playerType == 2);
            }
            if (seekTo > 0) {
                mSeekTo = seekTo;
            }
            tryToGetAudioFocus();
            mRetryingAfterError = false;
            mRetryingAfterIllegalState = false;

            // Get rid of the MediaPlayer when we are preparing something
            // other than the current track in the playlist.
            if (mState == State.Preparing && mPlayer != null) {
                if (!alreadyPreparingTheCurrentItemInPlaylist()) {
                    mPlayer.getNewMediaPlayer();
                    mState = State.Stopped;
                }
            }

            // Check whether the requested track has the same file as the current item
            boolean sameTrack = false;
            if (trackIndex != -1) {
                sameTrack = currentTrackHasSameFileAsPlaylistTrack(trackIndex);
            }

            // True when no index was given or the index is already selected. Together with
            // sameTrack this tells apart a duplicate entry of the same file at another index.
            boolean sameIndex = (trackIndex == -1 || (mPlaylist != null && mPlaylist.getCurrentTrack() == trackIndex));
            if (mPlaylist != null && trackIndex != -1) {
                setCurrentTrack(trackIndex);
            }
            // A paused item is resumed when no track was asked for, or the requested track has the
            // same file. The item is reloaded from the playlist only if an index was given.
            if (mState == State.Paused && mCurrentItem != null && (trackIndex == -1 || sameTrack)) {
                // Moving to a duplicate entry of the same file restarts at the requested position
                // instead of where the pause left off, except for Shoutcast streams, which cannot
                // seek.
                if (sameTrack && !sameIndex && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && seekTo >= 0) {
                    mPlayer.seekTo(seekTo);
                    broadcastPositionChanged(seekTo);
                }
                resumePlaybackFromPaused((trackIndex != -1), sameTrack);
                return;
            } else if (mState == State.Playing) {
                if (trackIndex != -1) {
                    if (sameTrack && !sameIndex && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && seekTo >= 0) {
                        mPlayer.seekTo(seekTo);
                        broadcastPositionChanged(seekTo);
                    }
                    playCurrentTrackInPlaylist(sameTrack);
                    if (mState == State.Playing) {
                        setState(State.Playing);
                        return;
                    }
                }
            } else if (mState == State.Stopped || mState == State.Preparing ||
                    playlistHasChanged()) {
                advanceToNextIfNoTrack();
                playCurrentTrackInPlaylist();
            }
        } else {
            // Loading starts only when both the prefix and the load PendingIntent are present.
            // Otherwise the request is dropped.
            String pmPrefix = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX);
            PendingIntent playlistLoadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);
            if (pmPrefix != null && playlistLoadIntent != null) {
                String title = intent.getStringExtra(TITLE);
                // A loading notification goes up at once, with the requested title if one was
                // given, while the playlist loads.
                setUpAsForeground((title != null ? title + " (" + getString(R.string.audio_notification_loading) + ")" : "(" + getString(R.string.audio_notification_loading) + ")"));
                int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    setUseAudioCache(playerType == 2);
                }
                // The intent is kept and the receiver registered before the load request is sent,
                // so an immediate result cannot be missed.
                mPendingPlayIntent = intent;
                registerPlaylistManagerReceiver(pmPrefix);
                try {
                    playlistLoadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The playlist load request was cancelled; nothing to do
                }
            }
        }
    }

    /**
     * A preparing player is dropped first so rewind acts from Stopped. While playing or paused, it
     * goes to the previous track for Shoutcast, no player, or a position under REWIND_THRESHOLD,
     * and restarts the current track otherwise. From any other state it goes back one track and
     * plays it.
     */
    void processRewindRequest() {
        if (mState == State.Preparing && mPlayer != null) {
            // Discard the player that is still preparing and start with a fresh one
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }

        if (mState == State.Playing || mState == State.Paused) {
            if (mPlaylist != null && (isShoutcast() || mPlayer == null || mPlayer.getCurrentPosition() < REWIND_THRESHOLD)) {
                mPlaylist.goToPreviousTrack();
                boolean sameTrack = (AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
                // If the previous track is the same file, it is sought to 0 because
                // playCurrentTrackInPlaylist will keep the existing player.
                if (sameTrack && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }
                playCurrentTrackInPlaylist(sameTrack);
            } else {
                if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }
                // A paused track that is rewound also resumes playback.
                if (mState == State.Paused) {
                    tryToGetAudioFocus();
                    setState(State.Playing);
                    AudioService.this.setUpAsForeground(AudioService.this.getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                    configAndStartMediaPlayer();
                }
            }
        } else if (mPlaylist != null) {
            mPlaylist.goToPreviousTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /**
     * A preparing player is dropped first. While playing or paused, the next track is selected,
     * and a duplicate of the same file is sought to 0 because its player is kept. From any other
     * state it goes through playNextTrackInPlaylist.
     */
    void processSkipRequest() {
        if (mState == State.Preparing && mPlayer != null) {
            // Discard the player that is still preparing and start with a fresh one
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }
        if (mPlaylist != null && (mState == State.Playing || mState == State.Paused)) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            boolean sameTrack = (AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
            if (sameTrack && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                mPlayer.seekTo(0);
                broadcastPositionChanged(0);
            }
            playCurrentTrackInPlaylist(sameTrack);
        } else {
            playNextTrackInPlaylist();
        }
    }

    /**
     * Has effect only while Playing, Paused or Preparing. The cache position is reset to 0,
     * everything is released and the service stops itself. The final broadcast then reports the
     * no-track or title text for the stopped state.
     */
    void processStopRequest() {
        if (mState == State.Playing || mState == State.Paused || mState == State.Preparing) {
            setState(State.Stopped);

            // Let go of all resources...
            cancelIcyMetadataTask();
            cancelMediaMetadataTask();
            cancelSevenTask();
            if (mAudioCacheService != null && mCurrentItem != null) {
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }
            relaxResources(true, true);
            giveUpAudioFocus();

            stopSelf();
            broadcastNowPlayingTextChanged();
        }
    }

    /**
     * Ignored while Preparing. The intent's data URI is the address to play, with optional TITLE
     * and DESCRIPTION extras.
     */
    void processUrlRequest(Intent intent) {
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
            tryToGetAudioFocus();
            playFromUrl(intent.getData().toString(), intent.getStringExtra(TITLE), intent.getStringExtra(DESCRIPTION));
        }
    }

    void processUrlRequest(String url, String name, String notes) {
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
            tryToGetAudioFocus();
            playFromUrl(url, name, notes);
        }
    }

    /**
     * A null spec or non-positive delay schedules nothing. The field holds only the latest
     * starter, and the ICY listener removes the previous one first, so one poll from it is pending
     * at a time.
     */
    protected void registerIcyMetadataTaskStarter(final String spec, long delay) {
        if (spec != null && delay > 0) {
            mIcyMetadataTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startIcyMetadataTask(spec);
                }
            };
            mHandler.postDelayed(mIcyMetadataTaskStarter, delay);
        }
    }

    /**
     * Also refuses a URL that canTry7Html rejects, so a known-bad status page is never polled
     * again.
     */
    protected void registerSevenTaskStarter(final String spec, long delay) {
        if (spec != null && delay > 0 && canTry7Html(spec)) {
            mSevenTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startSevenTask(spec);
                }
            };
            mHandler.postDelayed(mSevenTaskStarter, delay);
        }
    }

    /**
     * Releases the resources held by the service.
     *
     * @param releaseMediaPlayer stop, reset and release the media player
     * @param clearNotification remove the foreground notification
     */
    void relaxResources(boolean releaseMediaPlayer, boolean clearNotification) {
        // Every caller in this service passes true for clearNotification, so the service always
        // leaves the foreground here. The player is kept on pause, so a resume needs no new
        // preparation, and released on stop and on error.
        stopForeground(clearNotification);

        removeIcyMetadataTaskStarter();
        cancelIcyMetadataTask();
        removeSevenTaskStarter();
        cancelSevenTask();

        // Stop, reset and release the player if requested, and then null it
        if (releaseMediaPlayer && mPlayer != null) {
            // Stop and reset run only when the wrapper allows them in its current state. Release
            // and nulling always follow, so the next playCurrentItem creates a new player.
            if (mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.STOP)) {
                mPlayer.stop();
            }
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            }
            mPlayer.release();
            mPlayer = null;
        }

        // Release any possibly lingering wifi lock
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    protected void removeIcyMetadataTaskStarter() {
        if (mIcyMetadataTaskStarter != null) {
            mHandler.removeCallbacks(mIcyMetadataTaskStarter);
            mIcyMetadataTaskStarter = null;
        }
    }

    protected void removeSevenTaskStarter() {
        if (mSevenTaskStarter != null) {
            mHandler.removeCallbacks(mSevenTaskStarter);
            mSevenTaskStarter = null;
        }
    }

    /**
     * Seeks at once only while Playing or Paused. Otherwise the position is kept in mSeekTo and
     * applied when configAndStartMediaPlayer next runs.
     */
    public void seekTo(int position) {
        if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && (mState == State.Playing || mState == State.Paused)) {
            mPlayer.seekTo(position);
        } else {
            mSeekTo = position;
        }
    }

    /**
     * Fetches the title of a non-streaming item once in the background. Assets are read through a
     * file descriptor and other files by their path or URL. An empty result leaves the item
     * unchanged.
     */
    protected void setCurrentItemTitleFromMediaMetadata() {
        MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
            @Override
            public void onCompleted(MediaMetadata metadata) {
                if (metadata != null && metadata != MediaMetadata.emptyItem()) {
                    // The title comes from metadata that was fetched for the item current at
                    // start. The builder copies whatever mCurrentItem is when the result arrives.
                    mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(metadata.getTitle()).build();
                    AudioService.this.updateNotification(AudioService.this.getSongTitle());
                    broadcastNowPlayingTextChanged();
                }
                mMediaMetadataTask = null;
            }
        };
        // We may not be using the internet for this so check if it's an asset file
        AssetFileDescriptor afd;
        if (mCurrentItem.isAsset()) {
            AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
            mMediaMetadataTask = task;
            try {
                String url = mCurrentItem.getFile();
                // Same asset path rule as playCurrentItem: the folder and file are joined with "/"
                // unless the playlist folder is empty or missing.
                String folder = (mPlaylist != null ? mPlaylist.getFolder() : "");
                String path = (folder == null || "".equals(folder) ? url : folder + "/" + url);
                afd = getAssets().openFd(path);
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                mMediaMetadataTask = null;
            }
        } else {
            MediaMetadataTask task = new MediaMetadataTask(listener);
            mMediaMetadataTask = task;
            task.execute(mCurrentItem.getFile());
        }
    }

    void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    /**
     * Switching to a playlist with different IDs stops and releases everything first. The new
     * playlist then receives the current state.
     */
    void setPlaylist(Playlist playlist) {
        if (mPlaylist != null && !mPlaylist.hasSameIds(playlist)) {
            setState(State.Stopped);
            relaxResources(true, true);
            giveUpAudioFocus();
        }
        mPlaylist = playlist;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(mState);
        }
    }

    public void setPlaylistMode(Playlist.PlaylistMode playlistMode) {
        if (mPlaylist != null) {
            mPlaylist.setPlaylistMode(playlistMode);
        }
    }

    /**
     * Also applies the mode to a live player, where ONE_TRACK makes the player loop by itself.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
        if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
            try {
                mPlayer.setLooping(repeatMode == Playlist.RepeatMode.ONE_TRACK);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the state and is the single place that copies it to the playlist, updates the cache
     * status for the current file and broadcasts it. Stopped marks the file stopped, Paused stores
     * the position with the status, and Playing records whether the file plays from disk or from
     * the network.
     */
    protected void setState(State state) {
        mState = state;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(mState);
        }
        if (mCurrentItem != null && mAudioCacheService != null) {
            String file = mCurrentItem.getFile();
            if (file != null) {
                if (mState == State.Stopped) {
                    mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                } else if (mState == State.Playing) {
                    CacheItem.Status status = CacheItem.Status.PLAYING;
                    if (mPlayer != null) {
                        if (mPlayer.isAssetDataSource()) {
                            status = CacheItem.Status.PLAYING;
                        } else if (mPlayer.isRemoteDataSource()) {
                            status = CacheItem.Status.STREAMING;
                        } else if (mPlayer.isExternalDataSource() || mPlayer.isDataSourceFromPath(mAudioCacheService.getCacheFolder())) {
                            status = CacheItem.Status.PLAYING;
                        }
                    } else {
                        // With no player, the status is inferred: local items or cached streams
                        // count as playing from disk, and anything else as streaming.
                        if (!mIsStreaming || mAudioCacheService.isCached(file)) {
                            status = CacheItem.Status.PLAYING;
                        } else {
                            status = CacheItem.Status.STREAMING;
                        }
                    }
                    mAudioCacheService.setStatus(file, status);
                } else if (mState == State.Paused) {
                    if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                        int itemSeek = mPlayer.getCurrentPosition();
                        mAudioCacheService.setSeekAndStatus(file, itemSeek, CacheItem.Status.PAUSED);
                    } else {
                        mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                    }
                }
            }
        }
        // Broadcast last, so listeners see cache and playlist updates already applied.
        broadcastStateChange(mState);
    }

    /**
     * Changes the state and the playlist copy only, with no cache update and no broadcast.
     */
    protected void setStatePrivately(State state) {
        mState = state;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(mState);
        }
    }

    void setUpAsForeground(String text) {
        setUpAsForeground(text, null);
    }

    /**
     * Builds the playback notification and puts the service in the foreground. Tapping the
     * notification opens the playlist's activity on top of its parent stack. Without a playlist
     * nothing is shown, and an unknown activity class is only logged.
     */
    void setUpAsForeground(String text, String tickerText) {
        if (mPlaylist != null) {
            String className = mPlaylist.getActivityClassName();
            try {
                Class activityClass = Class.forName(className);
                Intent i = new Intent(this, activityClass);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // If it's a episode, then make sure the track index is passed
                if (mPlayerType == 2 || className.endsWith("_Episode")) {
                    i.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
                }
                i.putExtra("fromNotification", true);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with the latest track index.
                PendingIntent pi = TaskStackBuilder.create(this).addNextIntentWithParentStack(i).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                if (mNotificationBuilder == null) {
                    mNotificationBuilder = new NotificationCompat.Builder(this, this.CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                            .setOngoing(true)
                            .setCategory(Notification.CATEGORY_TRANSPORT)
                            .setPriority(NotificationCompat.PRIORITY_LOW);

                }

                // A null ticker clears any ticker left from an earlier call on the reused builder.
                mNotificationBuilder.setTicker(tickerText);

                mNotificationBuilder
                        .setContentTitle(this.getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(pi);

                startForeground(getNotificationId(), mNotificationBuilder.build());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds or unbinds at once, so the cache is used only while a binding exists or is pending.
     */
    public void setUseAudioCache(boolean useAudioCache) {
        mUseAudioCache = useAudioCache;
        if (mUseAudioCache) {
            bindToAudioCache();
        } else {
            unbindFromAudioCache();
        }
    }

    /**
     * Starts one ICY metadata request for the spec, unless one for the same spec (ignoring case)
     * is still running. A new spec resets the empty-result counter. No request is made once the
     * counter has reached the limit for the current network.
     */
    protected void startIcyMetadataTask(String spec) {
        if (spec != null) {
            boolean executeIcyMetadataTask;
            if (mIcyMetadataTask != null) {
                executeIcyMetadataTask = !spec.equalsIgnoreCase(mIcyMetadataTask.getSpec());
                if (executeIcyMetadataTask) {
                    // The listener is detached before cancelling, so a late result from the old
                    // stream cannot change the title or schedule polls.
                    mIcyMetadataTask.setOnCompletedListener(null);
                    mIcyMetadataTask.cancel(true);
                    mIcyMetadataTask = null;
                    mEmptyMetadataCounter = 0;
                }
            } else {
                executeIcyMetadataTask = true;
            }
            if (executeIcyMetadataTask) {
                // Just reset the counter for a change in spec
                if (!spec.equalsIgnoreCase(mIcyMetadataTaskLastSpec)) {
                    mEmptyMetadataCounter = 0;
                }
                mIcyMetadataTaskLastSpec = spec;
                // Retrieve the ICY metadata if haven't had the maximum consecutive failures yet
                int maxEmptyMetadatas = getMaxEmptyMetadatas(AudioService.this);
                if (mEmptyMetadataCounter < maxEmptyMetadatas) {
                    mIcyMetadataTask = new IcyMetadataTask(mIcyMetadataListener, getMaxIcyMetadataHeaderSearchTime(this));
                    mIcyMetadataTask.execute(spec);
                }
            }
        }
    }

    /**
     * Prefers the 7.html status page. A request for the same URL as the running task is skipped. A
     * URL recorded as bad goes straight to ICY metadata instead.
     */
    protected void startSevenTask(String spec) {
        if (spec == null) {
            return;
        }
        boolean canTry = canTry7Html(spec);
        if (canTry) {
            if (mSevenTask == null || !spec.equals(mSevenTask.getSpec())) {
                mSevenTask = new SevenTask(mSevenTaskListener);
                mSevenTask.execute(spec);
            }
        } else {
            // Fall back to an ICY metadata query of the stream itself.
            startIcyMetadataTask(spec);
        }
    }

    /**
     * Asks for focus only when it is not already held, using the cached AudioFocusRequest on API
     * 26 and higher and a plain gain request before that. The level changes only when the request
     * is granted, so a refused request leaves the earlier level in place.
     */
    void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.Focused;
            }
        } else {
            if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    void updateNotification(String text) {
        updateNotification(text, null);
    }

    /**
     * Same notification content as setUpAsForeground, but posted with notify, so it never moves
     * the service into the foreground.
     */
    void updateNotification(String text, String tickerText) {
        if (mPlaylist != null) {
            String className = mPlaylist.getActivityClassName();
            try {
                Class activityClass = Class.forName(className);
                Intent i = new Intent(this, activityClass);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // If it's a episode, then make sure the track index is passed
                if (mPlayerType == 2 || className.endsWith("_Episode")) {
                    i.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
                }
                i.putExtra("fromNotification", true);

                PendingIntent pi = TaskStackBuilder.create(this).addNextIntentWithParentStack(i).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                if (mNotificationBuilder == null) {
                    mNotificationBuilder = new NotificationCompat.Builder(this, this.CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                            .setOngoing(true)
                            .setCategory(Notification.CATEGORY_TRANSPORT)
                            .setPriority(NotificationCompat.PRIORITY_LOW);
                }

                mNotificationBuilder.setTicker(tickerText);

                mNotificationBuilder
                        .setContentTitle(this.getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(pi);

                mNotificationManager.notify(getNotificationId(), mNotificationBuilder.build());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only setState and setStatePrivately copy this state to the playlist, and some paths assign
     * mState directly to force a fresh start.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    enum State {
        /**
         * Media player is stopped and not prepared to play.
         */
        Stopped,

        /**
         * Media player is preparing...
         */
        Preparing,

        /**
         * Playback active (media player ready). Note that a <code>Playing</code> state does not strictly
         * indicate that media player is actually doing work at the given moment -- it might be
         * fetching more data, etc. But it means that the user considers it to be 'playing',
         * regardless.
         */
        Playing,

        /**
         * MediaPlayer is paused
         */
        Paused
    }

    /**
     * Indicates the level of audio focus we have.
     */
    enum AudioFocus {
        /**
         * We don't have audio focus, and can't duck
         */
        NoFocusNoDuck,

        /**
         * We don't have focus, but can duck
         */
        NoFocusCanDuck,

        /**
         * We have full audio focus
         */
        Focused
    }

    /**
     * Listens for the outcome of a playlist load. When the playlist is loaded it installs it and
     * replays the pending play request. A failure or error drops the request. After any of these
     * outcomes the receiver unregisters itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after unregistering, with the prefix cleared, is ignored.
            if (mPlaylistManagerPrefix == null) {
                return;
            }
            String receivedAction = intent.getAction();
            if (receivedAction != null && receivedAction.startsWith(mPlaylistManagerPrefix)) {
                String playlistId;
                if (receivedAction.endsWith("broadcast.PLAYLIST_LOADED")) {
                    // A load result with no waiting request changes nothing and keeps the receiver
                    // registered.
                    if (mPendingPlayIntent == null) {
                        return;
                    }
                    playlistId = intent.getStringExtra("org.Lanrenix.AbdulrhmanMosad.PlaylistManager.extra.PLAYLIST_ID");
                    if (playlistId != null) {
                        Playlist playlist = getLoadedPlaylist(playlistId);
                        if (playlist != null) {
                            setPlaylist(playlist);
                        }
                    }
                    // If the cache binding is still pending, the intent stays stored and the cache
                    // connection's onServiceConnected replays it. The receiver is unregistered
                    // below either way.
                    if (mBoundToCache || !mBindingToCache) {
                        // Reprocess the original play request
                        processPlayRequest(mPendingPlayIntent);
                        mPendingPlayIntent = null;
                    }
                } else if (receivedAction.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                    // A failed load drops the waiting request without any error broadcast.
                    mPendingPlayIntent = null;
                } else if (receivedAction.endsWith("broadcast.PLAYLIST_EXPANDED") ||
                           receivedAction.endsWith("broadcast.PLAYLIST_SAVED")) {
                    // Saved and expanded notices do not end the wait, so the receiver stays
                    // registered.
                    return;
                } else if (receivedAction.endsWith("broadcast.ERROR")) {
                    String stringVal = intent.getStringExtra("org.Lanrenix.AbdulrhmanMosad.PlaylistManager.extra.STATUS");
                    if (stringVal != null) {
                        // The status string is only checked as a constant name; valueOf throws
                        // IllegalArgumentException for a name it does not know, and the result is
                        // not used.
                        PlaylistManagerStatus.valueOf(stringVal);
                    }
                    mPendingPlayIntent = null;
                } else {
                    return;
                }
                unregisterPlaylistManagerReceiver();
            }
        }
    }
}
