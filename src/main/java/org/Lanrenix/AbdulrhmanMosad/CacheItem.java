package org.Lanrenix.AbdulrhmanMosad;

/**
 * One entry of an audio cache map: the name of the local file the audio is (or will be) stored
 * in, whether that file holds the whole download, the last playback position and the entry's
 * current status. The status lives only in memory; the map files keep file, cached and seek.
 */
public class CacheItem {
    /**
     * What is happening to a cached item.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY_ITEM = new CacheItem();

    private String file = "";
    private boolean cached;
    private int seek;
    private Status status = Status.NONE;

    public CacheItem() {
    }

    /**
     * A copy of another item, so two maps never share one entry.
     */
    public CacheItem(CacheItem other) {
        file = other.file;
        cached = other.cached;
        seek = other.seek;
        status = other.status;
    }

    /**
     * @return the shared item standing for "not in the cache" (no file, not cached, status NONE);
     * it is never put into a map
     */
    public static CacheItem emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * @return the file name in the cache folder (or an absolute path), "" for none
     */
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = (file != null ? file : "");
    }

    /**
     * @return true once the whole download is stored in the file
     */
    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * @return the last playback position in milliseconds
     */
    public int getSeek() {
        return seek;
    }

    public void setSeek(int seek) {
        this.seek = seek;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = (status != null ? status : Status.NONE);
    }
}
