package org.Lanrenix.AbdulrhmanMosad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater): runs the started requests one at a time on a background thread, in the
 * order they arrive, answers with local broadcasts that carry the request's extras, answers the
 * cancelled action to requests still queued when the service ends, and stops itself when idle.
 * A service started with startForegroundService gives a notification id and stays in the
 * foreground while it works.
 */
abstract class QueuedRequestService extends Service {
    private static final String CHANNEL_ID = "audio_cache";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mCancelledAction;
    /**
     * Id of the foreground notification, or 0 for a service that is not started in the foreground.
     */
    private final int mNotificationId;
    private ExecutorService mExecutor;
    /**
     * Requests taken and not yet finished; only touched on the main thread.
     */
    private int mPending;

    QueuedRequestService(String cancelledAction, int notificationId) {
        mCancelledAction = cancelledAction;
        mNotificationId = notificationId;
    }

    /**
     * Handles one request; runs on the background thread.
     *
     * @param request the started intent
     */
    abstract void handle(Intent request);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Queues the request; a null intent only stops an idle service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mNotificationId != 0)
            startForeground(mNotificationId, buildForegroundNotification());
        if (intent != null) {
            mPending++;
            mExecutor.execute(new Job(intent));
        } else if (mPending == 0) {
            stopWhenIdle();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Runnable r : mExecutor.shutdownNow())
            if (r instanceof Job)
                broadcast(mCancelledAction, ((Job) r).intent, null);
        super.onDestroy();
    }

    private void stopWhenIdle() {
        if (mNotificationId != 0)
            stopForeground(true);
        stopSelf();
    }

    private class Job implements Runnable {
        final Intent intent;

        Job(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                handle(intent);
            } finally {
                mHandler.post(() -> {
                    if (--mPending == 0)
                        stopWhenIdle();
                });
            }
        }
    }

    /**
     * The quiet notification shown while in the foreground, on the cache's notification channel
     * (made here if missing).
     */
    private Notification buildForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * A reply to the request: the action with all the request's extras.
     */
    static Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    /**
     * Broadcasts a reply to the request, with ERROR_MESSAGE when one is given.
     */
    void broadcast(String action, Intent request, String errorMessage) {
        Intent reply = reply(action, request);
        if (errorMessage != null)
            reply.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        send(reply);
    }

    void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
