package com.syvatec.laguindiajos;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags from its AssetFileDescriptor (closed when done) and tells the listener;
 * null when they cannot be read.
 */
class FileMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can be a slice of a larger file, so the offset and length limit
            // what the retriever reads.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while reading becomes a null result for the listener.
            return null;
        } finally {
            // This runs on every path, so the retriever is released and the descriptor closed even
            // when reading fails.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        this.listener.onTrackInfo(result);
    }
}
