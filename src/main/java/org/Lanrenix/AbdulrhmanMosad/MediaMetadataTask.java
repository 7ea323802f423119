package org.Lanrenix.AbdulrhmanMosad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the title of a media file (a path) or of a remote file (an http or https URL) with
 * MediaMetadataRetriever and reports it on the main thread.
 */
public class MediaMetadataTask extends CancellableTask<String, MediaMetadata> {
    private MediaMetadataTaskCompletedListener mListener;

    /**
     * @param listener told the result on the main thread; may be null
     */
    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    /**
     * Reads the title with a retriever the caller has already given its data source, and releases
     * the retriever. A missing or empty title, or any failure, gives MediaMetadata.emptyItem().
     */
    static MediaMetadata readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.trim().length() > 0) {
                return new MediaMetadata(title.trim());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return MediaMetadata.emptyItem();
    }

    /**
     * Releases the retriever, ignoring a failure to.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignore) {
            // nothing more to free
        }
    }

    @Override
    protected MediaMetadata doInBackground(String path) {
        if (path == null || path.length() == 0) {
            return MediaMetadata.emptyItem();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = path.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
        } catch (RuntimeException e) {
            // IllegalArgumentException for a path that cannot be opened, RuntimeException for
            // a file the retriever cannot read
            e.printStackTrace();
            release(retriever);
            return MediaMetadata.emptyItem();
        }
        return readTitle(retriever);
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (mListener != null) {
            mListener.onCompleted(metadata);
        }
    }
}
