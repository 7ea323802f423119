package org.Lanrenix.AbdulrhmanMosad;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap(String)}) to
 * that file in the app's files dir (format of {@link AudioCacheMap#writeTo(java.io.File)}) on a
 * background thread and broadcasts SAVED; no registered map gives CANCELLED, a failed write
 * ERROR with ERROR_MESSAGE. Replies carry the request's extras. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends QueuedRequestService {
    public static final String BROADCAST_SAVED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super(BROADCAST_CANCELLED, NOTIFICATION_ID);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        try {
            map.writeTo(getFileStreamPath(filename));
            broadcast(BROADCAST_SAVED, intent, null);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent, e.getMessage());
        }
    }
}
