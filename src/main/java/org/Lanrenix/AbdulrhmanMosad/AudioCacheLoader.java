package org.Lanrenix.AbdulrhmanMosad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.c;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the map file named FILENAME (in the app's files dir, format of
 * {@link AudioCacheMap#readFrom(File)}) on a background thread, registers the map with
 * {@link AudioCacheService#setCacheMap(String, AudioCacheMap)} and broadcasts LOADED; a missing
 * file gives FILE_NOT_FOUND, an unreadable one ERROR with ERROR_MESSAGE, a request dropped when
 * the service ends CANCELLED. Every reply carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {
    public static final String BROADCAST_LOADED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCacheLoader.broadcast.ERROR";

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
        if (intent != null) {
            mPending++;
            mExecutor.execute(new Job(intent));
        } else if (mPending == 0)
            stopSelf();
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
                load(intent);
            } finally {
                mHandler.post(() -> {
                    if (--mPending == 0)
                        stopSelf();
                });
            }
        }
    }

    private void load(Intent intent) {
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

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (errorMessage != null)
            reply.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        c.a(this).a(reply);
    }
}
