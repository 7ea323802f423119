/*
 * Tests how stream titles are found: from a Shoutcast 7.html status page, from ICY metadata inside
 * the stream, and from media metadata, both through AudioService and through SevenTask,
 * IcyMetadataTask and MediaMetadataTask used alone. Each test gets a loopback HTTP server that
 * answers each path with a raw reply taken from a shared map and logs each requested path into
 * events. Titles are read from now-playing broadcasts and from the notification. A latch holds
 * /7.html replies back until AudioService reaches the state the test awaits, and a polling helper
 * idles the main looper so results posted from background threads are delivered. The shadow
 * MediaPlayer plays no audio.
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Stream titles: 7.html status page, ICY metadata, media metadata; through AudioService and alone. */
@RunWith(RobolectricTestRunner.class)
public class StreamTitlesTest {
    /**
     * A reply value telling the server to read the request, wait 3 s, and close without answering.
     */
    private static final String HANG = "hang";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its full raw reply; server threads read it while tests write it,
     * hence a concurrent map.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Now-playing texts broadcast by AudioService, registered in setUp.
     */
    private List<String> texts;
    /**
     * Written by server threads and task callbacks and read by the polling loop, so it is
     * copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** /7.html replies wait for this, so titles arrive after the player is prepared. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private ServerSocket server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        // Each connection gets its own thread, so a /7.html request held by the gate does not
        // block /stream; the loop ends when accept throws after tearDown closes the socket.
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // As a daemon, the acceptor cannot keep the JVM alive after the tests finish.
        acceptor.setDaemon(true);
        acceptor.start();
        // A duration of 600000 ms means no track completes during a test, and a delay of 0 means
        // preparation finishes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        texts = listen(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.NOW_PLAYING_TEXT);
    }

    @After
    public void tearDown() throws Exception {
        // Releases any server thread still waiting on the gate before the socket closes.
        gate.countDown();
        server.close();
    }

    /** Answers one request with the reply stored for its path (404 when none). */
    private void serve(Socket s) {
        try (Socket socket = s) {
            // A stalled client makes reads fail after 5 s, which ends the thread.
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time until the blank line that ends the headers; ISO-8859-1
            // turns each byte into exactly one char.
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                head.write(in.read());
            }
            String request = head.toString("ISO-8859-1");
            // The path is the second token of the request line, for example "/7.html" in "GET
            // /7.html HTTP/1.1".
            String path = request.split(" ")[1];
            events.add("GET " + path);
            if (path.equals("/7.html")) {
                // Waits at most 5 s, so an unopened gate only slows a reply down.
                gate.await(5, TimeUnit.SECONDS);
            }
            String reply = replies.getOrDefault(path, "HTTP/1.0 404 Not Found\r\n\r\n");
            if (reply.equals(HANG)) {
                Thread.sleep(3000);
                return;
            } else if (reply.startsWith("ICY") && !request.toLowerCase().contains("icy-metadata: 1")) {
                reply = "HTTP/1.0 400 Bad Request\r\n\r\n";
            }
            OutputStream out = socket.getOutputStream();
            out.write(reply.getBytes("ISO-8859-1"));
            out.flush();
        } catch (Exception ignore) {
            // client gone
        }
    }

    /** Collects the extra of each local broadcast of the action. */
    private List<String> listen(String action, String extra) {
        List<String> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // With the default category in the filter, broadcasts that carry that category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra(extra));
            }
        }, filter);
        return got;
    }

    /**
     * Wraps one line in a minimal HTML body behind an HTTP/1.0 200 text/html header.
     */
    private static String page(String line) {
        return "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><head></head><body>" + line + "</body></html>";
    }

    /** A stream reply: 20 audio bytes, then the metadata block (length byte, text padded to 16s). */
    private static String icy(String status, String metadata) {
        // Rounds the length up to whole 16-byte blocks: "StreamTitle='Icy Song';" is 23 chars,
        // giving (23+15)/16 = 2 blocks, padded with 9 NULs to 32; an empty string gives 0 blocks
        // and no text.
        int blocks = (metadata.length() + 15) / 16;
        StringBuilder meta = new StringBuilder(metadata);
        while (meta.length() < blocks * 16) {
            meta.append('\0');
        }
        // icy-metaint is 20, so the length byte comes right after the twenty digits; written as
        // ISO-8859-1, the block count becomes a single byte.
        return status + "\r\nicy-metaint: 20\r\n\r\n01234567890123456789" + (char) blocks + meta;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for about 500 rounds of idle plus 10 ms sleep, then asserts, so a condition that
        // never comes true fails the test rather than hanging it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts AudioService on a one-item Shoutcast playlist, delivered as the playlist manager does. */
    private AudioService playShoutcast(AudioService.State state) throws Exception {
        // One SHOUTCAST item at the server's /stream.
        AudioItem item = new AudioItem.Builder().setFile(base + "/stream")
                .setTrackType(AudioItem.TrackType.SHOUTCAST).build();
        // The playlist-manager prefix is "test.", so the loaded broadcast must use that prefix;
        // the load PendingIntent's broadcast gets no answer here, and the test delivers the
        // playlist itself.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, ctx, AudioService.class)
                .putExtra(AudioService.PLAYLIST_ID, "radio").putExtra(AudioService.TRACK_INDEX, 0)
                .putExtra(AudioService.PLAYLIST_MANAGER_PREFIX, "test.")
                .putExtra(AudioService.PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(ctx, 0,
                        new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE));
        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        // The playlist is stored before the loaded broadcast goes out, so the service finds it
        // when the broadcast arrives.
        AudioService.putLoadedPlaylist(new Playlist("radio", null, "org.Lanrenix.AbdulrhmanMosad.SoundboardActivity",
                Collections.singletonList(item)));
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("test.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("org.Lanrenix.AbdulrhmanMosad.PlaylistManager.extra.PLAYLIST_ID", "radio"));
        // The gate opens only once the awaited state is reached, so the 7.html title can only
        // arrive after the player reaches it.
        await(() -> service.getState() == state);
        gate.countDown();
        return service;
    }

    private String notificationText() {
        // Reads the text of the notification posted with id 1.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void shoutcastTitleFollowsSevenHtml() throws Exception {
        // The title is everything after the sixth comma, so the commas inside "Artist - Song, Part
        // 2" are kept.
        replies.put("/7.html", page("3,1,5,100,4,128,Artist - Song, Part 2"));
        playShoutcast(AudioService.State.Playing);
        await(() -> texts.contains("Artist - Song, Part 2"));
        assertEquals("Artist - Song, Part 2", notificationText());

        replies.put("/7.html", page("3,1,5,100,4,128,Next &amp; Last"));
        // Fifteen seconds of looper time is enough for the service to fetch 7.html again; "&amp;"
        // is decoded to "&".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> texts.contains("Next & Last"));
        assertEquals("Next & Last", notificationText());
    }

    @Test
    public void noSevenHtmlFallsBackToIcyTitles() throws Exception {
        // /7.html has no stored reply and gets a 404, so the service then requests /stream with
        // the ICY header; events proves that order.
        replies.put("/stream", icy("ICY 200 OK", "StreamTitle='Icy Song';"));
        AudioService service = playShoutcast(AudioService.State.Playing);
        await(() -> texts.contains("Icy Song"));
        assertEquals("Icy Song", notificationText());
        assertEquals(List.of("GET /7.html", "GET /stream"), events);

        // a URL played next keeps its own title: no later stream poll (20 s apart here) reaches it
        service.onStartCommand(new Intent(AudioService.ACTION_URL, Uri.parse(base + "/shows/ep2.mp3"))
                .putExtra(AudioService.TITLE, "My Title"), 0, 2);
        // 25 s covers one 20 s poll interval; the sleep gives any network thread time to run, and
        // the second idle delivers what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My Title", service.getCurrentItem().getTitle());
        assertEquals(List.of("GET /7.html", "GET /stream"), events);
    }

    @Test
    public void urlWithoutTitleTakesMetadataTitle() throws Exception {
        String url = base + "/song.mp3";
        // The shadow retriever supplies a title for this URL, and the intent carries no TITLE
        // extra.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meta Title");
        Intent intent = new Intent(AudioService.ACTION_URL, Uri.parse(url), ctx, AudioService.class);
        Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
        await(() -> texts.contains("Meta Title"));

        MediaMetadata[] none = new MediaMetadata[1];
        // A URL with no metadata yields the shared empty item, checked by identity.
        new MediaMetadataTask(m -> none[0] = m).execute(base + "/untitled.mp3");
        await(() -> none[0] != null);
        assertTrue(none[0] == MediaMetadata.emptyItem());
    }

    @Test
    public void prepareErrorOnOfflineShoutcastStreamReportsOffline() throws Exception {
        // A preparation delay of -1 keeps the shadow player preparing, so the service stays in
        // Preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, -1));
        replies.put("/7.html", page("0,0,5,100,4,0,"));
        List<String> errors = listen(AudioService.BROADCAST_ERROR, AudioService.ERROR_MESSAGE);
        AudioService service = playShoutcast(AudioService.State.Preparing);
        // The error injected while preparing, with the status page showing the stream offline,
        // must produce the offline message as the error broadcast.
        shadowOf(service.mPlayer.unprotected()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        await(() -> errors.contains(ctx.getString(R.string.shoutcast_stream_offline)));
    }

    private List<String> seven(String spec) throws InterruptedException {
        // Clears events and then runs the task, logging "empty" for the empty item, "online:title"
        // for a parsed page, and "resource:code" for an error.
        events.clear();
        new SevenTask(new SevenTask.Listener() {
            @Override
            public void onCompleted(SevenData d) {
                events.add(d == SevenData.emptyItem() ? "empty" : d.isStreamOnline() + ":" + d.getSongTitle());
            }

            @Override
            public void onError(String resource, int code) {
                events.add(resource + ":" + code);
            }
        }).execute(spec);
        // Waits for the first callback entry, then drops the GET lines so only callback results
        // remain.
        await(() -> events.stream().anyMatch(e -> !e.startsWith("GET")));
        events.removeIf(e -> e.startsWith("GET"));
        return events;
    }

    @Test
    public void sevenTaskParsesPagesAndReportsErrors() throws Exception {
        // No player is involved, so the gate opens at once.
        gate.countDown();
        // The spec's path is "/any/stream", yet the replies come from /7.html on the same host.
        String spec = base + "/any/stream";
        // "&quot;" and "&#233;" decode to a quote mark and é, and the commas in the title are
        // kept.
        replies.put("/7.html", page("12,1,30,500,20,128,A, B, &quot;C&quot; &#233;"));
        assertEquals(List.of("true:A, B, \"C\" \u00e9"), seven(spec));
        // A bare text body without HTML tags still parses; this list reports the stream offline
        // with an empty title.
        replies.put("/7.html", "HTTP/1.0 200 OK\r\n\r\n0,0,30,500,20,0,\r\n");
        assertEquals(List.of("false:"), seven(spec));
        replies.put("/7.html", page("<h1>Welcome</h1>"));
        // A page without the comma list gives error code -3 and then the empty item; a 404 gives
        // -1, and a refused connection gives -2.
        assertEquals(List.of(spec + ":-3", "empty"), seven(spec));
        replies.remove("/7.html");
        assertEquals(List.of(spec + ":-1", "empty"), seven(spec));
        // The port is bound and then freed, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String down = "http://127.0.0.1:" + closed.getLocalPort() + "/s";
        assertEquals(List.of(down + ":-2", "empty"), seven(down));
    }

    private String icyTask(String reply, long maxHeaderSearchTime) throws InterruptedException {
        replies.put("/stream", reply);
        String[] got = new String[1];
        // Joins title and URL with "|", so a missing value shows as "null".
        IcyMetadataTask task = new IcyMetadataTask((t, u) -> got[0] = t + "|" + u, maxHeaderSearchTime);
        task.execute(base + "/stream");
        assertEquals(base + "/stream", task.getSpec());
        await(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void icyTaskReadsMetadataBlock() throws Exception {
        // An apostrophe inside the title does not end it.
        assertEquals("Don't Stop|http://radio.example/", icyTask(icy("HTTP/1.0 200 OK",
                "StreamTitle='Don't Stop';StreamUrl='http://radio.example/';"), 5000));
        // Without icy-metaint there is no metadata, so both values are null.
        assertEquals("null|null", icyTask("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\nabc", 5000));
        assertEquals("null|null", icyTask(icy("ICY 200 OK", ""), 5000));
        long start = System.currentTimeMillis();
        // With a 300 ms header search limit, the task gives up well before the server's 3 s hang
        // ends.
        assertEquals("null|null", icyTask(HANG, 300));
        assertTrue(System.currentTimeMillis() - start < 2500);

        // A listener detached while the result waits for the main thread hears nothing.
        String[] detached = new String[1];
        replies.put("/stream", icy("ICY 200 OK", "StreamTitle='X';"));
        IcyMetadataTask task = new IcyMetadataTask((t, u) -> detached[0] = t, 5000);
        task.execute(base + "/stream");
        // The sleep lets the task finish on its background thread and post its result, and the
        // listener is cleared before the main looper delivers it.
        Thread.sleep(500);
        task.setOnCompletedListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, detached[0]);
    }
}
