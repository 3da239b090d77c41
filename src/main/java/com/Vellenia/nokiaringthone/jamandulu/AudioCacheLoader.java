/*
 * Handles one load request per intent. AudioCacheMap.load reads and parses the file. The map is
 * registered only if the service has not been destroyed meanwhile. Each path, success or failure,
 * ends in exactly one broadcast named after the outcome.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // The load can outlast the service; once onDestroy has set destroyed, the map is
            // dropped without being registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
