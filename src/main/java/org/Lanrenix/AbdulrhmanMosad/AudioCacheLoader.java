package org.Lanrenix.AbdulrhmanMosad;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file named FILENAME (in the app's files dir, format of
 * {@link AudioCacheMap#readFrom(File)}) on a background thread, registers the map with
 * {@link AudioCacheService#setCacheMap(String, AudioCacheMap)} and broadcasts LOADED; a missing
 * file gives FILE_NOT_FOUND, an unreadable one ERROR with ERROR_MESSAGE, a request dropped when
 * the service ends CANCELLED. Every reply carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends QueuedRequestService {
    public static final String BROADCAST_LOADED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(BROADCAST_CANCELLED, 0);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        if (filename == null || filename.length() <= 0) {
            broadcast(BROADCAST_ERROR, intent, "No map file named");
            return;
        }
        File file = getFileStreamPath(filename);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        try {
            map.readFrom(file);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent, null);
            return;
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, intent, e.getMessage());
            return;
        }
        AudioCacheService.setCacheMap(filename, map);
        broadcast(BROADCAST_LOADED, intent, null);
    }
}
