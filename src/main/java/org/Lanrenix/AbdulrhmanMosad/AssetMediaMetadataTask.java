package org.Lanrenix.AbdulrhmanMosad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset file, given as an AssetFileDescriptor, with MediaMetadataRetriever
 * and reports it on the main thread. The task closes the descriptor when done.
 */
public class AssetMediaMetadataTask extends CancellableTask<AssetFileDescriptor, MediaMetadata> {
    private MediaMetadataTaskCompletedListener mListener;

    /**
     * @param listener told the result on the main thread; may be null
     */
    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor afd) {
        if (afd == null) {
            return MediaMetadata.emptyItem();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            MediaMetadataTask.release(retriever);
            return MediaMetadata.emptyItem();
        } finally {
            // The retriever has read what it needs from the descriptor once setDataSource returns.
            try {
                afd.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
        return MediaMetadataTask.readTitle(retriever);
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (mListener != null) {
            mListener.onCompleted(metadata);
        }
    }
}
