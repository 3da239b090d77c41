/*
 * Finds the cache map registered under the request's filename and writes it back to that file,
 * unless the base class's destroyed flag is already set. The outcome goes out as one word through
 * the base class's broadcast, together with the request.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file, then broadcasts
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result both when no map is registered under the filename and when save
        // throws; nothing is read from disk here.
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
