package org.Lanrenix.AbdulrhmanMosad;

/**
 * A cache of audio files keyed by the URI they were downloaded from. Each key has a
 * {@link CacheItem} holding the local file, whether the download is complete, the last playback
 * position and a status.
 */
public interface AudioCache {
    /**
     * Told whenever the status of an item changes.
     */
    interface OnStatusChangeListener {
        /**
         * @param key       the URI key of the item
         * @param newStatus its new status
         */
        void onStatusChange(String key, CacheItem.Status newStatus);
    }

    /**
     * @return true if the key has an item
     */
    boolean containsKey(String key);

    /**
     * @return the key's item, or {@link CacheItem#emptyItem()} when there is none
     */
    CacheItem get(String key);

    /**
     * @return the name of the key's local file, "" for none
     */
    String getCacheFile(String key);

    /**
     * @return the full path of the key's local file, "" for none
     */
    String getCacheFilePath(String key);

    /**
     * @return the key's local file as a file:// URI, "" for none
     */
    String getCacheFileUri(String key);

    /**
     * @return the folder the downloaded files are stored in
     */
    String getCacheFolder();

    /**
     * @return the nearest place to play the key from: the cached file when it is complete and
     * present, otherwise the key itself
     */
    String getNearestFilePath(String key);

    /**
     * @return the key's last playback position in milliseconds, -1 when the key has no item
     */
    int getSeek(String key);

    /**
     * @return the key's status, {@link CacheItem.Status#NONE} when it has no item
     */
    CacheItem.Status getStatus(String key);

    /**
     * @return a file name for the key that no other item uses and no file in the cache folder has
     */
    String getUniqueCacheFilename(String key);

    /**
     * @return true if the key's download is complete
     */
    boolean isCached(String key);

    void setCacheFile(String key, String path);

    void setIsCached(String key, boolean cached);

    void setOnStatusChangeListener(OnStatusChangeListener listener);

    void setSeek(String key, int value);

    void setSeekAndStatus(String key, int position, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);
}
