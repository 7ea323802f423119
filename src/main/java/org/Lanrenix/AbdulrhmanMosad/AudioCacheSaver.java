package org.Lanrenix.AbdulrhmanMosad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.c;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap(String)}) to
 * that file in the app's files dir (format of {@link AudioCacheMap#writeTo(java.io.File)}) on a
 * background thread and broadcasts SAVED; no registered map gives CANCELLED, a failed write
 * ERROR with ERROR_MESSAGE. Replies carry the request's extras. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends Service {
    public static final String BROADCAST_SAVED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.AudioCacheSaver.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x5A7E;
    private static final String CHANNEL_ID = "audio_cache";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;
    /**
     * Requests taken and not yet finished; only touched on the main thread.
     */
    private int mPending;

    /**
     * The quiet notification the cache's helper services show while in the foreground, on the
     * cache's notification channel (made here if missing).
     */
    static Notification buildForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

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
        startForeground(NOTIFICATION_ID, buildForegroundNotification(this));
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
                save(intent);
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

    private void save(Intent intent) {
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

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (errorMessage != null)
            reply.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        c.a(this).a(reply);
    }
}
