package org.Lanrenix.AbdulrhmanMosad;

/**
 * Receives the result of a MediaMetadataTask or AssetMediaMetadataTask on the main thread.
 */
public interface MediaMetadataTaskCompletedListener {
    /**
     * @param metadata the metadata read, or MediaMetadata.emptyItem() when there is none
     */
    void onCompleted(MediaMetadata metadata);
}
