package org.Lanrenix.AbdulrhmanMosad;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a map that is not the current one. ACTION_SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks the key cached with that file and DOWNLOADED, in the
 * map registered under the file name if there is one (otherwise in the map read from the file, or
 * a new one when the file is missing), writes the map to the file and broadcasts SAVED; a bad
 * request or failed read/write gives ERROR with ERROR_MESSAGE, a request dropped when the service
 * ends CANCELLED. Replies carry the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 * It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends QueuedRequestService {
    public static final String ACTION_SET_DOWNLOADED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.ERROR";

    public static final String PATH = "org.Lanrenix.AbdulrhmanMosad.extra.PATH";

    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super(BROADCAST_CANCELLED, NOTIFICATION_ID);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.KEY);
        String path = intent.getStringExtra(PATH);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() <= 0
                || key == null || key.length() <= 0 || path == null || path.length() <= 0) {
            broadcast(BROADCAST_ERROR, intent, "Nothing to update");
            return;
        }
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                if (file.exists())
                    map.readFrom(file);
            }
            map.setCacheFileFromPath(key, path);
            map.setIsCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            broadcast(BROADCAST_SAVED, intent, null);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent, e.getMessage());
        }
    }
}
