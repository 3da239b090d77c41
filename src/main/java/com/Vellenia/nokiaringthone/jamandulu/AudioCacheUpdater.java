/*
 * Records a finished download in a cache file. The entry for KEY gets the downloaded file's name,
 * the downloaded flag and the DOWNLOADED status, then the whole map is written back to
 * AUDIO_CACHE_FILENAME. A map already registered with AudioCacheService is changed in place;
 * otherwise the file is read, or a new map is started when there is no file.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself), saves that file, then broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.KEY");
        String path = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PATH");
        // A request with any action other than SET_DOWNLOADED changes nothing and reports ERROR.
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no saved file yet, the update starts from an empty map, so the
                        // first download creates the file. Any other read failure reaches the
                        // outer catch and reports ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is stored; for example, a PATH of /data/cache/a1.mp3
                // keeps a1.mp3.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
