/*
 * Mutable record with public fields, which AudioCacheMap sets, saves and loads.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

/**
 * One entry of an AudioCacheMap: where its file lies, whether that file is saved whole, how far
 * its download has come and what state it is in.
 */
public class CacheItem {

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty means no file. Checks test its length, so the default is "" rather than null.
     */
    public String path = "";
    public boolean saved;
    public int progress;
    public State state = State.READY;

    /**
     * The item that stands for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
