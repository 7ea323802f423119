package org.Lanrenix.AbdulrhmanMosad;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link AudioCache} over a map of URI key to {@link CacheItem}, kept in least recently used
 * order. Past maxSize the least recently used item goes first; its file is deleted and the
 * {@link LruDeletedListener} is told. Downloaded files live in one folder on external storage.
 * <p>
 * Map files ({@link #writeTo(File)}, {@link #readFrom(File)}) are plain UTF-8 text, one item a
 * line from least to most recently used: key, file, cached (1 or 0) and seek, separated by tabs,
 * with backslash, tab, CR and LF in the texts written as \\, \t, \r and \n. Statuses are not kept.
 * All methods may be called from any thread; listeners are called on the caller's thread.
 */
public class AudioCacheMap implements AudioCache {
    /**
     * Told when the least recently used item was dropped and its file deleted.
     */
    public interface LruDeletedListener {
        /**
         * @param key     the dropped item's key
         * @param path    the path of its file
         * @param deleted true if the file was deleted
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * The map standing for "no map". Nothing put into it stays there.
     */
    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";

    private final int maxSize;
    /**
     * Access-ordered: iteration starts at the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private volatile LruDeletedListener lruDeletedListener;
    private volatile OnStatusChangeListener onStatusChangeListener;

    /**
     * @param maxSize            the most items kept
     * @param lruDeletedListener told about items dropped past maxSize, may be null
     */
    public AudioCacheMap(int maxSize, LruDeletedListener lruDeletedListener) {
        this.maxSize = maxSize;
        this.lruDeletedListener = lruDeletedListener;
    }

    public void setLruDeletedListener(LruDeletedListener listener) {
        lruDeletedListener = listener;
    }

    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        onStatusChangeListener = listener;
    }

    /**
     * Copies every item of the other map into this one (theirs win), in their order of use, so
     * they become the most recently used here. Statuses are copied without telling the listener.
     */
    public void putAll(AudioCacheMap other) {
        if (other == null || other == this)
            return;

        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), new CacheItem(e.getValue())));
        }
        List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies)
                items.put(e.getKey(), e.getValue());
            trim(evicted);
        }
        notifyEvicted(evicted);
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    @Override
    public synchronized CacheItem get(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        return item != null ? item : CacheItem.emptyItem();
    }

    @Override
    public String getCacheFile(String key) {
        return get(key).getFile();
    }

    @Override
    public String getCacheFilePath(String key) {
        return pathOf(get(key).getFile());
    }

    @Override
    public String getCacheFileUri(String key) {
        String path = getCacheFilePath(key);
        return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
    }

    /**
     * @return the audio cache folder on external storage (it may not exist yet)
     */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    @Override
    public String getNearestFilePath(String key) {
        if (key == null)
            return "";
        CacheItem item = get(key);
        String path = pathOf(item.getFile());
        return item.isCached() && path.length() > 0 && new File(path).exists() ? path : key;
    }

    @Override
    public synchronized int getSeek(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        return item != null ? item.getSeek() : -1;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return get(key).getStatus();
    }

    /**
     * Made from the last path segment of the key (characters other than letters, digits, '.',
     * '-' and '_' become '_'), with "-1", "-2" ... put before the extension until no other item
     * uses the name and no file in the cache folder has it.
     */
    @Override
    public synchronized String getUniqueCacheFilename(String key) {
        String name = (key != null ? key : "");
        int end = name.length();
        for (char c : new char[]{'?', '#'}) {
            int pos = name.indexOf(c);
            if (pos >= 0 && pos < end)
                end = pos;
        }
        name = name.substring(0, end);
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100)
            name = name.substring(name.length() - 100);
        if (name.replace(".", "").isEmpty())
            name = "audio";

        int dot = name.lastIndexOf('.');
        String stem = (dot > 0 ? name.substring(0, dot) : name);
        String ext = (dot > 0 ? name.substring(dot) : "");

        Set<String> used = new HashSet<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            if (!e.getKey().equals(key))
                used.add(e.getValue().getFile());

        String folder = getCacheFolder();
        for (int i = 0; ; i++) {
            String candidate = (i == 0 ? name : stem + "-" + i + ext);
            if (!used.contains(candidate) && !new File(folder, candidate).exists())
                return candidate;
        }
    }

    @Override
    public boolean isCached(String key) {
        return get(key).isCached();
    }

    /**
     * @param path a file name in the cache folder, or an absolute path
     */
    @Override
    public void setCacheFile(String key, final String path) {
        edit(key, item -> item.setFile(path));
    }

    /**
     * Stores a full path: one inside the cache folder is kept as its file name, any other as is.
     */
    public void setCacheFileFromPath(String key, String path) {
        String prefix = getCacheFolder() + "/";
        final String file = (path != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path);
        edit(key, item -> item.setFile(file));
    }

    @Override
    public void setIsCached(String key, final boolean cached) {
        edit(key, item -> item.setCached(cached));
    }

    @Override
    public void setSeek(String key, final int value) {
        edit(key, item -> item.setSeek(value));
    }

    @Override
    public void setSeekAndStatus(String key, final int position, final CacheItem.Status status) {
        edit(key, item -> {
            item.setSeek(position);
            item.setStatus(status);
        });
    }

    @Override
    public void setStatus(String key, final CacheItem.Status status) {
        edit(key, item -> item.setStatus(status));
    }

    /**
     * Writes the items to the file in the map file format, through a temporary file so a
     * failed write leaves the old file whole.
     */
    public void writeTo(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                text.append(escape(e.getKey())).append('\t').append(escape(item.getFile())).append('\t')
                        .append(item.isCached() ? '1' : '0').append('\t').append(item.getSeek()).append('\n');
            }
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            out.write(text.toString());
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Puts the items of a map file into this map, in the file's order of use.
     *
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException                   when it cannot be read or a line is malformed
     */
    public void readFrom(File file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                String[] fields = line.split("\t", -1);
                if (fields.length != 4 || fields[0].isEmpty() || !(fields[2].equals("0") || fields[2].equals("1")))
                    throw new IOException("Malformed line in " + file.getName() + ": " + line);
                try {
                    Integer.parseInt(fields[3]);
                } catch (NumberFormatException e) {
                    throw new IOException("Malformed seek in " + file.getName() + ": " + line);
                }
                lines.add(fields);
            }
        }
        List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            for (String[] fields : lines) {
                CacheItem item = new CacheItem();
                item.setFile(unescape(fields[1]));
                item.setCached(fields[2].equals("1"));
                item.setSeek(Integer.parseInt(fields[3]));
                items.put(unescape(fields[0]), item);
            }
            trim(evicted);
        }
        notifyEvicted(evicted);
    }

    private interface Edit {
        void apply(CacheItem item);
    }

    /**
     * Applies the edit to the key's item, making the item first if needed (which may drop the
     * least recently used one), then tells the listeners.
     */
    private void edit(String key, Edit edit) {
        if (key == null || key.length() <= 0)
            return;

        List<String[]> evicted = new ArrayList<>();
        CacheItem.Status oldStatus, newStatus;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                trim(evicted);
            }
            oldStatus = item.getStatus();
            edit.apply(item);
            newStatus = item.getStatus();
        }
        notifyEvicted(evicted);

        OnStatusChangeListener listener = onStatusChangeListener;
        if (newStatus != oldStatus && listener != null)
            listener.onStatusChange(key, newStatus);
    }

    /**
     * Drops least recently used items past maxSize and deletes their files. Call holding the lock.
     */
    private void trim(List<String[]> evicted) {
        while (items.size() > Math.max(maxSize, 0)) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = pathOf(eldest.getValue().getFile());
            if (path.length() > 0 && new File(path).exists())
                evicted.add(new String[]{eldest.getKey(), path, String.valueOf(new File(path).delete())});
        }
    }

    private void notifyEvicted(List<String[]> evicted) {
        LruDeletedListener listener = lruDeletedListener;
        if (listener != null)
            for (String[] e : evicted)
                listener.onDeleted(e[0], e[1], Boolean.parseBoolean(e[2]));
    }

    private String pathOf(String file) {
        if (file == null || file.length() <= 0)
            return "";
        return file.startsWith("/") ? file : getCacheFolder() + "/" + file;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 't' ? '\t' : n == 'r' ? '\r' : n == 'n' ? '\n' : n);
            } else
                out.append(c);
        }
        return out.toString();
    }
}
