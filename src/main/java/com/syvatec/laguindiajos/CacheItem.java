package com.syvatec.laguindiajos;

/**
 * One entry of the audio cache: where the downloaded file of a uri is kept and what state it is in.
 */
public class CacheItem {

    /**
     * Stored by name in the cache file, so renaming a constant makes files saved earlier fail to
     * load.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True while the downloaded file is taken to be on disk.
     */
    boolean cached;
    Status status = Status.NONE;
    /**
     * setFilePath keeps this non-null, since write needs a string.
     */
    String filePath = "";
    int progress;

    /**
     * A fresh entry each call, so a caller that changes it changes no shared state.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
