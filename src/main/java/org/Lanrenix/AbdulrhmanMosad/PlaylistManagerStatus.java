package org.Lanrenix.AbdulrhmanMosad;

/**
 * Outcome reported by the playlist manager. A {@code broadcast.ERROR} carries the name of one of
 * these under {@code org.Lanrenix.AbdulrhmanMosad.PlaylistManager.extra.STATUS}.
 */
public enum PlaylistManagerStatus {
    /**
     * The playlist was loaded.
     */
    LOADED,
    /**
     * No playlist with the requested ID exists.
     */
    NOT_FOUND,
    /**
     * The playlist exists but could not be read.
     */
    READ_ERROR
}
