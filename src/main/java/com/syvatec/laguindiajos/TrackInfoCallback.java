package com.syvatec.laguindiajos;

/**
 * Told on the main thread when a stream's status has been fetched; StreamMetadata.empty() when
 * it could not be had.
 */
interface TrackInfoCallback {
    /**
     * Compare the result with StreamMetadata.empty() by identity; StreamStatusTask never passes
     * null.
     */
    void onTrackInfoLoaded(StreamMetadata result);
}
