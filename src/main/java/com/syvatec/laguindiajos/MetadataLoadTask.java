package com.syvatec.laguindiajos;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags by its uri and tells the listener; null when they cannot be read.
 */
class MetadataLoadTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // params[0] is the uri. The retriever is released in finally on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes http(s) uris.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be reached or parsed gives null to the listener rather than an
            // exception.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        this.listener.onTrackInfo(result);
    }
}
