/*
 * Integration tests for AudioCacheService under Robolectric, against a local HTTP server that
 * serves a fixed 50000-byte body. The test acts as the host. deliver turns each queued service
 * start into a command on one controller per service class, and waitFor repeats delivery and
 * main-looper idling until a condition holds or 15 seconds pass. A local broadcast receiver
 * records every cache, downloader, loader and updater broadcast in seen, which the seen helper
 * searches by action and key. The tests cover a full download, cancelling a held transfer, saving
 * and loading named map files, switching maps while a download runs, and error paths. tearDown
 * releases the latch before stopping the server so held handlers can finish.
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * setUp fills it from a Random seeded with 7, so every run serves the same bytes; downloaded
     * files are compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[50000];
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's executor threads and read on the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * Holds "/slow" responses after the first 20000 bytes until it is counted down or 5 seconds
     * pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> seen = new ArrayList<>();
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    /**
     * One controller per service class: deliver reuses an existing entry, and tearDown destroys
     * every entry.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Stays -1 until a progress broadcast arrives and the notification is read.
     */
    private int progressMax = -1;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(BODY);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric says "removed"
        // Port 0 lets the system pick a free port; base is built from the port actually bound
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Paths ending in ".html" get an HTML content type and "/missing" paths get a 404 with no
        // body. Any other path gets 200 with the full declared length: 20000 bytes are flushed
        // first, so a partial file appears, and "/slow" then waits on the latch.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (p.startsWith("/missing")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, BODY.length);
                OutputStream o = ex.getResponseBody();
                try {
                    o.write(BODY, 0, 20000);
                    o.flush();
                    if (p.startsWith("/slow"))
                        release.await(5, TimeUnit.SECONDS);
                    o.write(BODY, 20000, BODY.length - 20000);
                } catch (Exception e) {
                    // the client went away
                }
            }
            // Closing ends the exchange in every branch, including after the client went away.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The instance under test is put in running, so deliver starts later commands on this same
        // instance instead of building a second one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
        running.put(AudioCacheService.class, controller);
        svc.setOnStatusChangeListener((key, status) -> statuses.add(status));
        IntentFilter f = new IntentFilter();
        // Actions are built from string prefixes, while lookups use the classes' constants; if the
        // two stop matching, waitFor times out.
        for (String a : new String[]{"DOWNLOADED", "DOWNLOADING", "ERROR", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE"})
            f.addAction("org.Lanrenix.AbdulrhmanMosad.AudioCache.broadcast." + a);
        for (String a : new String[]{"PROGRESS", "CANCELLED"})
            f.addAction("org.Lanrenix.AbdulrhmanMosad.FileDownloader.broadcast." + a);
        f.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        f.addAction(AudioCacheUpdater.BROADCAST_SAVED);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
                // On each progress broadcast the download notification is read, and its progress
                // maximum is kept for downloadAndAddToCache's check that it equals the body
                // length.
                if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) {
                    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                    progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        }, f);
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler blocked on "/slow" finish before the server stops.
        release.countDown();
        server.stop(0);
        // the host stops the services; the local broadcast manager outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> sc : running.values())
            sc.destroy();
    }

    /** The host: delivers every service intent started so far, one running instance per service. */
    @SuppressWarnings("unchecked")
    private void deliver() throws Exception {
        Intent i;
        // Drains the queue of started services: the first intent for a class builds and creates
        // that service, and later ones reuse it, each with start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            ServiceController<?> sc = running.get(cls);
            if (sc == null)
                running.put(cls, sc = Robolectric.buildService(cls, i).create());
            sc.withIntent(i).startCommand(0, 1);
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Each round delivers, runs pending main-looper tasks, then polls; the 5 ms sleep gives
        // server and downloader threads time to progress.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        fail("timed out; seen " + seen);
    }

    /**
     * Returns the first recorded broadcast with this action whose FROM_URI or FILENAME extra
     * equals key; a null key matches any broadcast of the action.
     */
    private Intent seen(String action, String key) {
        for (Intent i : seen)
            if (i.getAction().equals(action) && (key == null || key.equals(i.getStringExtra(AudioCacheService.FROM_URI))
                    || key.equals(i.getStringExtra(AudioCacheService.FILENAME))))
                return i;
        return null;
    }

    /**
     * Sends the command straight to the service under test, without going through the
     * started-service queue.
     */
    private Intent start(String action, String extra, String value) {
        Intent i = new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
        controller.withIntent(i).startCommand(0, 1);
        return i;
    }

    /**
     * Counts queued starts of cls without consuming them: the queue is drained into a list, and
     * every intent is started again so deliver still sees it. For example, one queued
     * FileDownloader start gives 1 and stays queued.
     */
    private long countStarted(Class<?> cls) {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null; shadowOf(app).getNextStartedService())
            all.add(i);
        for (Intent i : all)
            app.startService(i);
        return all.stream().filter(i -> i.getComponent().getClassName().equals(cls.getName())).count();
    }

    @Test
    public void downloadAnnounceAndDelete() throws Exception {
        String url = base + "a/song.mp3?x=1";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        Intent i = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.FROM_URI, url).putExtra(AudioCacheService.AUTOPLAY, true)
                .putExtra(AudioCacheService.AUTOPLAY_INTENT, play);
        // The same download request arrives twice, with start ids 1 and 2; only one FileDownloader
        // start is expected.
        controller.withIntent(i).startCommand(0, 1);
        controller.withIntent(i).startCommand(0, 2);
        assertEquals(1, countStarted(FileDownloader.class));
        // waitFor delivers the queued FileDownloader start, so the transfer runs from here on.
        waitFor(() -> seen(AudioCacheService.BROADCAST_DOWNLOADED, url) != null);

        String path = svc.getCacheFilePath(url);
        assertEquals("song.mp3", svc.getCacheFile(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(svc.isCached(url));
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        assertEquals("audio/*", accept);
        assertEquals(BODY.length, progressMax);
        assertEquals(BODY.length, seen(FileDownloader.BROADCAST_PROGRESS, url).getLongExtra(FileDownloader.PROGRESS_BYTES, 0));
        // With AUTOPLAY set, the supplied PendingIntent is expected to have broadcast "test.PLAY".
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "test.PLAY".equals(b.getAction())));
        assertTrue(shadowOf(svc).isForegroundStopped());

        // cached and present: only announced
        svc.downloadAndAddToCache(url, false, false);
        // A second request for a key that is cached and whose file exists is expected to start no
        // downloader, only to announce it.
        assertEquals(0, countStarted(FileDownloader.class));
        waitFor(() -> seen(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, url) != null);
        assertEquals(CacheItem.Status.READY, svc.getStatus(url));
        assertTrue(shadowOf(svc).isForegroundStopped());

        start(AudioCacheService.ACTION_DELETE, AudioCacheService.FROM_URI, url);
        waitFor(() -> seen(AudioCacheService.BROADCAST_DELETED, url) != null);
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(url));
    }

    @Test
    public void cancelDownloadStopsTransferAndRemovesPartialFile() throws Exception {
        String url = base + "slow.mp3";
        assertTrue(svc.downloadAndAddToCache(url, false, false));
        String path = svc.getCacheFilePath(url);
        // A non-empty ".part" file means the first 20000 bytes arrived and the server is now held
        // on the latch.
        waitFor(() -> new File(path + ".part").length() > 0);
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getStatus(url));
        // Cancelling while the rest is held must remove both the partial and the final file and
        // end foreground.
        svc.cancelDownload(url);
        waitFor(() -> svc.getStatus(url) == CacheItem.Status.CANCELLED);
        assertNotNull(seen(FileDownloader.BROADCAST_CANCELLED, url));
        assertFalse(new File(path + ".part").exists());
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void saveAndLoadNamedMapFiles() throws Exception {
        // The nanoTime suffix gives a name no earlier run saved, so the first load is expected to
        // report it not found.
        String a = "a" + System.nanoTime() + ".map", k = "http://example.invalid/k.mp3";
        svc.setCurrentMapFile(a);
        waitFor(() -> seen(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, a) != null);
        svc.setCacheFile(k, "k.mp3");
        svc.setIsCached(k, true);
        svc.setSeek(k, 1234);
        // An empty FILENAME is expected to save the current map, since the SAVED broadcast is
        // matched by name a.
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.FILENAME, "");
        waitFor(() -> seen(AudioCacheService.BROADCAST_SAVED, a) != null);
        controller.destroy();
        AudioCacheService.setCacheMap(a, null); // as in a new process
        // The new instance replaces the entry in running, so deliver and tearDown use it and not
        // the destroyed one.
        running.put(AudioCacheService.class, controller = Robolectric.buildService(AudioCacheService.class).create());
        svc = controller.get();
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, "missing.map");
        waitFor(() -> seen(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, "missing.map") != null);
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, a);
        // Loading sets the static map for a; making it current afterwards lets the assertions read
        // its entries.
        waitFor(() -> AudioCacheService.getCacheMap(a) != null);
        svc.setCurrentMapFile(a);
        assertEquals(1234, svc.getSeek(k));
        assertTrue(svc.isCached(k));
        assertEquals("k.mp3", svc.getCacheFile(k));
    }

    @Test
    public void switchMapsUpdateOldMapAndMergeItBack() throws Exception {
        String a = "a" + System.nanoTime() + ".map", b = "b" + System.nanoTime() + ".map", url = base + "x.mp3";
        svc.setCurrentMapFile(a);
        assertTrue(svc.downloadAndAddToCache(url, false, false));
        svc.setCurrentMapFile(b); // saves a, download finishes for a, not current
        waitFor(() -> seen(AudioCacheService.BROADCAST_DOWNLOADED, url) != null);
        // The updater's saved broadcast is matched with any key.
        assertNotNull(seen(AudioCacheUpdater.BROADCAST_SAVED, null));
        assertFalse(svc.containsKey(url));
        // Reads file a with a separate map of capacity 10, to check that the download which
        // finished after the switch was written into a on disk.
        AudioCacheMap onDisk = new AudioCacheMap(10, null);
        onDisk.readFrom(app.getFileStreamPath(a));
        assertTrue(onDisk.isCached(url));
        assertTrue(new File(onDisk.getCacheFilePath(url)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());

        svc.setSeek("k2", 7);
        // Merging a into the current map b is expected to delete file a, which the next line waits
        // for.
        svc.mergeAndDeleteAudioCacheMapFile(a);
        waitFor(() -> !app.getFileStreamPath(a).exists());
        assertTrue(svc.isCached(url));
        assertEquals(7, svc.getSeek("k2"));
        // Once the file is gone, checkFileNotFound is expected to report a as missing.
        assertTrue(AudioCacheService.checkFileNotFound(app, a));
    }

    @Test
    public void downloadErrors() throws Exception {
        // no FROM_URI: refused, and its foreground must not outlast the downloads below
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)).startCommand(0, 1);
        // A 404 and an HTML response are each expected to end in ERROR with no final file; their
        // messages are checked in this order below.
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            String url = base + name;
            svc.downloadAndAddToCache(url, false, false);
            waitFor(() -> svc.getStatus(url) == CacheItem.Status.ERROR);
            assertFalse(new File(svc.getCacheFilePath(url)).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent i : seen)
            if (i.getAction().equals(AudioCacheService.BROADCAST_ERROR))
                messages.add(i.getStringExtra(AudioCacheService.ERROR_MESSAGE));
        assertTrue(messages.toString(), messages.get(0).contains("404") && messages.get(1).contains("text/html"));
        assertTrue(shadowOf(svc).isForegroundStopped());

        // With storage read-only, the request is expected to return false and start no downloader.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(svc.downloadAndAddToCache(base + "y.mp3", false, false));
        assertEquals(0, countStarted(FileDownloader.class));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
