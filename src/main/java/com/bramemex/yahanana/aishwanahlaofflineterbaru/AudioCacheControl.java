/*
 * Declares what a bound client can do with the audio cache: record a download's saved flag,
 * progress and state under a key, look up an item, its file, its partial file or the cache
 * directory, and queue, start or delete a download.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService. The keys are the URIs the files are
 * downloaded from.
 */
public interface AudioCacheControl {

    void setItemSaved(String path, boolean isSaved);

    void setItemProgress(String path, int progress);

    void setItemProgressState(String path, int progress, CacheItem.State state);

    void setItemState(String path, CacheItem.State state);

    boolean queueDownload(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean hasFile(String fromUri);

    String getCacheDirectory();

    String getPartialPath(String fromUri);

    String getFilePath(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent);
}
