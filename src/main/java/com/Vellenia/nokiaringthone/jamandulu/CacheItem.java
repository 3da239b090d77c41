/*
 * One cache entry's state as plain public fields, with no checks; an AudioCacheMap and the cache
 * services read and change it.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * One entry of an AudioCacheMap: whether the URL is kept downloaded, the name of its file in the
 * cache directory, its status and its progress.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    /**
     * The defaults mean an entry with no file: the file name is empty, not null, and the status is
     * NONE.
     */
    public String fileName = "";
    public DownloadStatus status = DownloadStatus.NONE;
    public int progress;

    /** A new item that stands for "no entry"; changing it changes no map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
