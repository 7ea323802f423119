/*
 * Unit tests for AudioCacheMap under Robolectric. They cover eviction of the least recently used
 * entry together with its cached file, the file names it derives from URLs, status-listener calls,
 * and writing a map file and reading it back. Each test starts from a map of capacity 2 whose
 * removal listener and status listener both append text to the one shared events list, so
 * assertions check exactly which callbacks fired and in what order.
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        // The capacity of 2 makes a third key evict an entry; the removal listener records key,
        // bare file name and the deleted flag, e.g. "b b.mp3 true".
        map = new AudioCacheMap(2, (key, path, deleted) -> events.add(key + " " + new File(path).getName() + " " + deleted));
        map.setOnStatusChangeListener((key, status) -> events.add(key + " " + status));
        // The cache folder must exist so cachedFile can write real files that eviction is expected
        // to delete.
        new File(map.getCacheFolder()).mkdirs();
    }

    /**
     * Registers a name for the key, marks it cached, then writes a one-byte file at the resolved
     * path, so the entry has an existing file on disk.
     */
    private File cachedFile(String key, String name) throws IOException {
        map.setCacheFile(key, name);
        map.setIsCached(key, true);
        File f = new File(map.getCacheFilePath(key));
        Files.write(f.toPath(), new byte[]{1});
        return f;
    }

    @Test
    public void leastRecentlyUsedGoesFirstWithItsFile() throws IOException {
        File a = cachedFile("a", "a.mp3");
        File b = cachedFile("b", "b.mp3");
        map.getSeek("a"); // a is now used more recently than b
        // With a touched by getSeek, adding c as the third key evicts b, and b's file is expected
        // to be deleted.
        map.setSeek("c", 5);
        assertFalse(map.containsKey("b"));
        assertFalse(b.exists());
        assertTrue(a.exists() && map.isCached("a") && map.containsKey("c"));
        assertEquals(List.of("b b.mp3 true"), events);
        map.setSeek("d", 1); // c goes next (isCached touched a): it has no file, nothing to report
        assertEquals(1, events.size());
        assertTrue(map.containsKey("a") && !map.containsKey("c"));
    }

    @Test
    public void uniqueFileNamesPerKey() throws IOException {
        String k = "http://h/x/song.mp3";
        // The query and fragment are expected to be dropped, leaving only the last path segment.
        assertEquals("song.mp3", map.getUniqueCacheFilename(k + "?t=1#f"));
        cachedFile(k, "song.mp3");
        assertEquals("song-1.mp3", map.getUniqueCacheFilename(k)); // never over an existing file
        map.setCacheFile("http://h/tune.mp3", "tune.mp3"); // no file yet: its own name is free to it
        assertEquals("tune.mp3", map.getUniqueCacheFilename("http://h/tune.mp3"));
        // tune.mp3 already belongs to another key, so the trailing-slash URL of a different host
        // gets the "-1" suffix.
        assertEquals("tune-1.mp3", map.getUniqueCacheFilename("http://other/tune.mp3/"));
        // The space and the percent sign are each expected to become an underscore.
        assertEquals("a_b_c.ogg", map.getUniqueCacheFilename("http://h/a b%c.ogg"));
        assertEquals("audio", map.getUniqueCacheFilename("http://h/.."));
    }

    @Test
    public void statusListenerToldOfChangesOnly() {
        map.setStatus("k", CacheItem.Status.QUEUED);
        map.setStatus("k", CacheItem.Status.QUEUED);
        // The repeated QUEUED and the plain setSeek change no status, so only two events are
        // expected.
        map.setSeekAndStatus("k", 10, CacheItem.Status.PAUSED);
        map.setSeek("k", 20);
        assertEquals(List.of("k QUEUED", "k PAUSED"), events);
        // Unknown keys are expected to give NONE and a seek of -1 rather than fail.
        assertEquals(CacheItem.Status.NONE, map.getStatus("none"));
        assertEquals(-1, map.getSeek("none"));
    }

    @Test
    public void mapFileRoundTrip() throws IOException {
        // The key holds a tab, a literal backslash-n and a real newline, all of which must survive
        // the map file's text format.
        String odd = "http://h/a\tb\\n\nc";
        map.setCacheFile(odd, "x.mp3");
        map.setIsCached(odd, true);
        map.setSeek(odd, 42);
        // A full path outside the cache folder is expected to be kept as given, with the entry
        // left uncached.
        map.setCacheFileFromPath("plain", "/elsewhere/y.mp3");
        File file = File.createTempFile("map", ".txt");
        map.writeTo(file);

        // A null removal listener is passed here; the round trip itself is what is checked.
        AudioCacheMap read = new AudioCacheMap(2, null);
        read.readFrom(file);
        assertEquals("x.mp3", read.getCacheFile(odd));
        assertTrue(read.isCached(odd));
        assertEquals(42, read.getSeek(odd));
        assertEquals("/elsewhere/y.mp3", read.getCacheFilePath("plain"));
        assertFalse(read.isCached("plain"));
        read.setSeek("new", 0); // order kept: odd was least recently used
        assertFalse(read.containsKey(odd));

        // A hand-written four-field line whose third field is "yes" is expected to make readFrom
        // throw an IOException.
        Files.write(file.toPath(), "key\tfile\tyes\t0\n".getBytes());
        try {
            read.readFrom(file);
            fail();
        } catch (IOException expected) {
        }
    }
}
