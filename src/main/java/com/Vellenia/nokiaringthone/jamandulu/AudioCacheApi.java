/*
 * Every call on an entry takes the track's URL as its key. The calls cover reading an entry and
 * setting its flag, status and progress. They also start, cancel and delete downloads, and merge
 * or switch cache files by name. StatusListener receives each status change together with the URL
 * it belongs to.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.PendingIntent;

/**
 * What the audio cache offers its callers: the entries of the current cache map, downloads into
 * the cache and the cache files themselves.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.DownloadStatus status);
    }

    CacheItem getCacheItem(String url);

    boolean containsItem(String url);

    boolean isDownloaded(String url);

    void setItemFlag(String url, boolean flag);

    void setItemStatus(String url, CacheItem.DownloadStatus status);

    void setItemProgress(String url, int percentProgress);

    /**
     * overwrite, autoplay and autoplayIntent are passed along with the URL. The boolean result is
     * the implementation's answer to the request.
     */
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadNow(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    void loadAndMerge(String filename);

    void setCurrentFile(String filename);
}
