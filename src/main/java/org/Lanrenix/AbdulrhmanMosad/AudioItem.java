package org.Lanrenix.AbdulrhmanMosad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable piece of audio: a file (asset name, path or URL), its title and description, and
 * what kind of track it is. Items are immutable; {@link Builder} makes changed copies.
 */
public class AudioItem implements Parcelable {
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    /**
     * The shared item standing for "no item".
     */
    private static final AudioItem EMPTY_ITEM = new Builder().build();

    private final String mFile;
    private final String mTitle;
    private final String mDescription;
    private final TrackType mTrackType;

    private AudioItem(Builder builder) {
        mFile = builder.mFile;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mTrackType = builder.mTrackType;
    }

    private AudioItem(Parcel in) {
        mFile = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        String type = in.readString();
        mTrackType = (type != null ? TrackType.valueOf(type) : null);
    }

    /**
     * @return the shared empty item (no file, no title)
     */
    public static AudioItem emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Whether both items are present and name the same file, trailing slashes aside.
     */
    public static boolean haveSameFile(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.mFile == null || b.mFile == null) {
            return false;
        }
        return trimTrailingSlash(a.mFile).equals(trimTrailingSlash(b.mFile));
    }

    /**
     * Removes every trailing slash, so "a/b/" becomes "a/b". Null stays null.
     */
    public static String trimTrailingSlash(String s) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '/') {
            end--;
        }
        return s.substring(0, end);
    }

    private static boolean same(Object a, Object b) {
        return (a == null ? b == null : a.equals(b));
    }

    public String getFile() {
        return mFile;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public TrackType getTrackType() {
        return mTrackType;
    }

    /**
     * An asset item names a file inside its playlist's asset folder.
     */
    public boolean isAsset() {
        return mTrackType == TrackType.ASSET;
    }

    /**
     * An external item is a file on the device's external storage.
     */
    public boolean isExternal() {
        return mTrackType == TrackType.EXTERNAL;
    }

    /**
     * Whether the item is played over the network (an http, https, rtsp or mms address).
     */
    public boolean isStreaming() {
        return !isAsset() && !isExternal() && isNetworkAddress(mFile);
    }

    /**
     * Whether the address is an http, https, rtsp or mms one.
     */
    static boolean isNetworkAddress(String address) {
        if (address == null) {
            return false;
        }
        String a = address.toLowerCase(java.util.Locale.US);
        return a.startsWith("http://") || a.startsWith("https://") || a.startsWith("rtsp://") ||
                a.startsWith("mms://");
    }

    /**
     * Two items are equal when file, title, description and track type all are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(mFile, other.mFile) && same(mTitle, other.mTitle) &&
                same(mDescription, other.mDescription) && mTrackType == other.mTrackType;
    }

    @Override
    public int hashCode() {
        int h = (mFile != null ? mFile.hashCode() : 0);
        h = 31 * h + (mTitle != null ? mTitle.hashCode() : 0);
        h = 31 * h + (mDescription != null ? mDescription.hashCode() : 0);
        return 31 * h + (mTrackType != null ? mTrackType.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mTrackType != null ? mTrackType.name() : null);
    }

    /**
     * Kinds of track.
     */
    public enum TrackType {
        /**
         * A file in the playlist's asset folder.
         */
        ASSET,
        /**
         * A file on external storage.
         */
        EXTERNAL,
        /**
         * Any other address (a path or URL) given to the media player as is.
         */
        URI,
        /**
         * A Shoutcast stream, whose titles come from its 7.html status page or ICY metadata.
         */
        SHOUTCAST;

        /**
         * @return true for a Shoutcast stream
         */
        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }
    }

    /**
     * Builds items; a builder made from an item starts with that item's values.
     */
    public static class Builder {
        private String mFile;
        private String mTitle;
        private String mDescription;
        private TrackType mTrackType = TrackType.URI;

        /**
         * A builder for a URI item with no file, title or description.
         */
        public Builder() {
        }

        /**
         * A builder starting with the values of the given item; a null item is like
         * {@link #Builder()}.
         */
        public Builder(AudioItem item) {
            if (item != null) {
                mFile = item.mFile;
                mTitle = item.mTitle;
                mDescription = item.mDescription;
                mTrackType = item.mTrackType;
            }
        }

        public Builder setFile(String file) {
            mFile = file;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setTrackType(TrackType trackType) {
            mTrackType = trackType;
            return this;
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
