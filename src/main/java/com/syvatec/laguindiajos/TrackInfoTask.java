package com.syvatec.laguindiajos;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track info tasks, so Audio279953 can keep the running one and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose source is set. A missing tag is "";
     * without a year tag the year is the date tag's first four characters (as in
     * "20240101T000000.000Z").
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // "2024" stays as it is; a date shorter than four characters is kept whole.
            year = year.length() > 4 ? year.substring(0, 4) : year;
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException; it is dropped as the retriever is not used again.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimmed, so a blank tag counts as missing and brings in the date for the year.
        return value != null ? value.trim() : "";
    }
}
