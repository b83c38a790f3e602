package com.syvatec.laguindiajos;

/**
 * What the audio cache offers; AudioCacheMap holds the entries and AudioCacheService hands the
 * calls on to its map.
 */
public interface CacheRequest {

    /**
     * Never null from AudioCacheMap, which returns a fresh empty item for an unknown uri.
     */
    CacheItem getItem(String uri);

    /**
     * Named apart from Context.getCacheDir(), which returns a File.
     */
    String getCacheFolder();

    void setListener(CacheListener cacheListener);

    void setProgress(String uri, int progress);

    /**
     * Unlike setProgress, this creates the entry when the uri has none.
     */
    void setStatusWithProgress(String uri, int progress, CacheItem.Status status);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    void setStatus(String uri, CacheItem.Status status);

    String getFilePath(String uri);

    void setFilePath(String uri, String filePath);

    String getFileName(String uri);

    String generateFilePath(String uri);

    void setDownloaded(String uri, boolean downloaded);
}
