package com.ixlerel.dev16586.app809315;

/**
 * Receives a track's tags; null when there are none.
 */
public interface TrackInfoCallback {
    /**
     * Implementations must handle null, which stands for no tags at all.
     */
    void onTrackInfo(TrackInfo info);
}
