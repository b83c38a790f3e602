/*
 * Callback that AudioCacheMap.setStatus calls with the uri and its new status.
 */
package com.syvatec.laguindiajos;

public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
