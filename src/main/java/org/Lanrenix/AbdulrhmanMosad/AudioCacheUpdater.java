package org.Lanrenix.AbdulrhmanMosad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.c;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a map that is not the current one. ACTION_SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks the key cached with that file and DOWNLOADED, in the
 * map registered under the file name if there is one (otherwise in the map read from the file, or
 * a new one when the file is missing), writes the map to the file and broadcasts SAVED; a bad
 * request or failed read/write gives ERROR with ERROR_MESSAGE, a request dropped when the service
 * ends CANCELLED. Replies carry the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 * It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends Service {
    public static final String ACTION_SET_DOWNLOADED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCacheUpdater.broadcast.ERROR";

    public static final String PATH = "org.Lanrenix.AbdulrhmanMosad.extra.PATH";

    private static final int NOTIFICATION_ID = 0x5A7F;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;
    /**
     * Requests taken and not yet finished; only touched on the main thread.
     */
    private int mPending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildForegroundNotification(this));
        if (intent != null) {
            mPending++;
            mExecutor.execute(new Job(intent));
        } else if (mPending == 0) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Runnable r : mExecutor.shutdownNow())
            if (r instanceof Job)
                broadcast(BROADCAST_CANCELLED, ((Job) r).intent, null);
        super.onDestroy();
    }

    private class Job implements Runnable {
        final Intent intent;

        Job(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                update(intent);
            } finally {
                mHandler.post(() -> {
                    if (--mPending == 0) {
                        stopForeground(true);
                        stopSelf();
                    }
                });
            }
        }
    }

    private void update(Intent intent) {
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

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (errorMessage != null)
            reply.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        c.a(this).a(reply);
    }
}
