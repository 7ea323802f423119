package org.Lanrenix.AbdulrhmanMosad;

/**
 * What a Shoutcast 7.html status page says about a stream: whether the stream is online and the
 * title of the song playing. {@link #emptyItem()} is the shared instance for "nothing parsed";
 * callers compare against it by identity.
 */
public class SevenData {
    private static final SevenData EMPTY_ITEM = new SevenData(false, null);
    private final boolean mStreamOnline;
    private final String mSongTitle;

    /**
     * @param streamOnline the page's stream status field is 1
     * @param songTitle    the page's song title field
     */
    public SevenData(boolean streamOnline, String songTitle) {
        mStreamOnline = streamOnline;
        mSongTitle = songTitle;
    }

    /**
     * The shared empty instance.
     */
    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * The song title, possibly empty; null for the empty item.
     */
    public String getSongTitle() {
        return mSongTitle;
    }

    /**
     * Whether the server reports a source connected to the stream.
     */
    public boolean isStreamOnline() {
        return mStreamOnline;
    }
}
