package com.syvatec.laguindiajos;

/**
 * A file's tags as the track info dialog shows them; a missing tag is "".
 */
public class TrackInfo {
    /**
     * Never null when made by TrackInfoTask.readTags; "" marks a missing tag.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
