package com.syvatec.laguindiajos;

/**
 * Told on the main thread when a tag task ends; trackInfo is null when the tags could not be read.
 */
interface TrackInfoListener {
    /**
     * Null on failure, where TrackInfoCallback gets StreamMetadata.empty() instead.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
