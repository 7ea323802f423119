package org.Lanrenix.AbdulrhmanMosad;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file, in the order the requests arrive, and reports through
 * local broadcasts. A request (any action but CANCEL) carries FROM_URI, TO_PATH, and optionally
 * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES (responses of these types are refused), OVERWRITE (when
 * false an existing TO_PATH is kept and reported as downloaded) and TIMESTAMP. Every reply
 * carries all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT ...): DOWNLOADING when the transfer starts, PROGRESS with PROGRESS_BYTES and
 * TOTAL_BYTES (0 when unknown), then DOWNLOADED, CANCELLED or ERROR with ERROR_MESSAGE. The data
 * goes to TO_PATH + ".part" first and is renamed to TO_PATH only when complete.
 * <p>
 * ACTION_CANCEL with FROM_URI and TIMESTAMP cancels every request for that URI made at or before
 * the timestamp, the running transfer included.
 */
public class FileDownloader extends QueuedRequestService {
    public static final String ACTION_CANCEL = "org.Lanrenix.AbdulrhmanMosad.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast.ERROR";

    public static final String ACCEPT_HEADER = "org.Lanrenix.AbdulrhmanMosad.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.Lanrenix.AbdulrhmanMosad.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String TIMESTAMP = "org.Lanrenix.AbdulrhmanMosad.extra.TIMESTAMP";
    public static final String PROGRESS_BYTES = "org.Lanrenix.AbdulrhmanMosad.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "org.Lanrenix.AbdulrhmanMosad.extra.TOTAL_BYTES";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Least time between two PROGRESS broadcasts of one transfer.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Per URI, the latest timestamp up to which requests are cancelled.
     */
    private final Map<String, Long> mCancelledUpTo = new ConcurrentHashMap<>();
    private volatile String mActiveKey;
    private volatile long mActiveTimestamp;
    private volatile URLConnection mActiveConnection;

    public FileDownloader() {
        super(BROADCAST_CANCELLED, 0);
    }

    /**
     * A CANCEL request is served at once; any other is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(AudioCacheService.FROM_URI), intent.getLongExtra(TIMESTAMP, Long.MAX_VALUE));
            intent = null;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        URLConnection connection = mActiveConnection;
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).disconnect();
    }

    private void cancel(String key, long upTo) {
        if (key == null)
            return;
        mCancelledUpTo.merge(key, upTo, Math::max);
        final URLConnection connection = mActiveConnection;
        // Closing the connection wakes a transfer blocked in a read; done off the main thread.
        if (key.equals(mActiveKey) && mActiveTimestamp <= upTo && connection instanceof HttpURLConnection)
            new Thread(((HttpURLConnection) connection)::disconnect, "FileDownloader.cancel").start();
    }

    private boolean isCancelled(String key, long timestamp) {
        Long upTo = mCancelledUpTo.get(key);
        return upTo != null && timestamp <= upTo;
    }

    /**
     * Runs on the download thread.
     */
    @Override
    void handle(Intent intent) {
        final String key = intent.getStringExtra(AudioCacheService.FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH);
        final long timestamp = intent.getLongExtra(TIMESTAMP, 0);
        if (key == null || key.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcast(BROADCAST_ERROR, intent, "Nothing to download from or to");
            return;
        }
        if (isCancelled(key, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        final File target = new File(toPath);
        if (!intent.getBooleanExtra(AudioCacheService.OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        final File part = new File(toPath + ".part");

        mActiveKey = key;
        mActiveTimestamp = timestamp;
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        URLConnection connection = null;
        try {
            connection = new URL(key).openConnection();
            mActiveConnection = connection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    broadcast(BROADCAST_ERROR, intent, "HTTP " + code + (http.getResponseMessage() != null ? " " + http.getResponseMessage() : ""));
                    return;
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String u : unacceptable)
                    if (u != null && mime.equals(u.trim().toLowerCase(Locale.ROOT))) {
                        broadcast(BROADCAST_ERROR, intent, "Unacceptable content type " + mime);
                        return;
                    }
            }

            long total = connection.getContentLengthLong();
            File folder = target.getParentFile();
            if (folder != null)
                folder.mkdirs();
            long read = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long lastProgress = SystemClock.uptimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(key, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, read, total);
                    }
                }
            }
            if (cancelled || isCancelled(key, timestamp)) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
                return;
            }
            if (total >= 0 && read < total)
                throw new IOException("Transfer ended after " + read + " of " + total + " bytes");
            target.delete();
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            broadcastProgress(intent, read, total >= 0 ? total : read);
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            if (isCancelled(key, timestamp))
                broadcast(BROADCAST_CANCELLED, intent, null);
            else
                broadcast(BROADCAST_ERROR, intent, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            mActiveConnection = null;
            mActiveKey = null;
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    private void broadcastProgress(Intent request, long read, long total) {
        Intent reply = reply(BROADCAST_PROGRESS, request);
        reply.putExtra(PROGRESS_BYTES, read);
        reply.putExtra(TOTAL_BYTES, Math.max(total, 0));
        send(reply);
    }
}
