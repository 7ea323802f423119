package org.Lanrenix.AbdulrhmanMosad;

/**
 * Metadata read from a media file or stream. {@link #emptyItem()} is the shared instance for "no
 * metadata"; callers compare against it by identity.
 */
public class MediaMetadata {
    private static final MediaMetadata EMPTY_ITEM = new MediaMetadata(null);
    private final String mTitle;

    /**
     * @param title the title, or null when the media has none
     */
    public MediaMetadata(String title) {
        mTitle = title;
    }

    /**
     * The shared empty instance.
     */
    public static MediaMetadata emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * The title, or null for the empty item.
     */
    public String getTitle() {
        return mTitle;
    }
}
