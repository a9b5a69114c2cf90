/*
 * Invoked with the map's lock held, even when the state is unchanged.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

/**
 * Told by an AudioCacheMap each time the state of one of its entries is set.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.State state);
}
