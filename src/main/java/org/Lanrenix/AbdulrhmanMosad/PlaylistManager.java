package org.Lanrenix.AbdulrhmanMosad;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Loads playlists for AudioService. A playlist's id names an asset folder; the playlist holds one
 * asset item per sound file in it. On {@link #ACTION_LOAD} the playlist is stored with
 * {@link AudioService#putLoadedPlaylist} and {@link #BROADCAST_PLAYLIST_LOADED} is sent on the
 * local broadcast manager; a folder without sounds gives {@link #BROADCAST_PLAYLIST_NOT_LOADED}
 * and a read failure {@link #BROADCAST_ERROR}, both with {@link #EXTRA_STATUS}.
 */
public class PlaylistManager extends Service {
    private static final String TAG = "PlaylistManager";

    /**
     * Prefix of this manager's actions, extras and broadcasts; play requests hand it to
     * AudioService as PLAYLIST_MANAGER_PREFIX.
     */
    public static final String PREFIX = "org.Lanrenix.AbdulrhmanMosad.PlaylistManager.";
    /**
     * Loads the playlist named by {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Name of a {@link PlaylistManagerStatus}.
     */
    public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * File name endings taken as sounds.
     */
    private static final List<String> SOUND_EXTENSIONS = Arrays.asList(
            ".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac", ".amr", ".3gp", ".opus", ".mid");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_LOAD.equals(intent.getAction())) {
            load(intent.getStringExtra(EXTRA_PLAYLIST_ID));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void load(String playlistId) {
        final Intent result;
        List<AudioItem> items;
        try {
            items = (playlistId == null ? new ArrayList<AudioItem>() : readSounds(getAssets(), playlistId));
        } catch (IOException e) {
            Log.w(TAG, "cannot read playlist " + playlistId, e);
            items = null;
        }
        if (items == null) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_STATUS, PlaylistManagerStatus.READ_ERROR.name());
        } else if (items.isEmpty()) {
            result = new Intent(BROADCAST_PLAYLIST_NOT_LOADED)
                    .putExtra(EXTRA_STATUS, PlaylistManagerStatus.NOT_FOUND.name());
        } else {
            AudioService.putLoadedPlaylist(
                    new Playlist(playlistId, playlistId, SoundboardActivity.class.getName(), items));
            result = new Intent(BROADCAST_PLAYLIST_LOADED)
                    .putExtra(EXTRA_STATUS, PlaylistManagerStatus.LOADED.name());
        }
        result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the sounds of an asset folder, in file name order: one ASSET item per sound file, its
     * file the name within the folder and its title the name without the extension. A folder that
     * does not exist has no sounds.
     *
     * @throws IOException when the folder cannot be read
     */
    static List<AudioItem> readSounds(AssetManager assets, String folder) throws IOException {
        final String[] names = assets.list(folder);
        final List<AudioItem> items = new ArrayList<>();
        if (names == null) {
            return items;
        }
        Arrays.sort(names);
        for (String name : names) {
            final int dot = name.lastIndexOf('.');
            if (dot > 0 && SOUND_EXTENSIONS.contains(name.substring(dot).toLowerCase(Locale.US))) {
                items.add(new AudioItem.Builder()
                        .setFile(name)
                        .setTitle(name.substring(0, dot))
                        .setTrackType(AudioItem.TrackType.ASSET)
                        .build());
            }
        }
        return items;
    }
}
