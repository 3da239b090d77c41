/*
 * Holds two global switches for the audio cache, both on by default.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * The audio cache switches: cached files are used, and queued tracks are downloaded, unless turned
 * off.
 */
public class CachePrefs {
    /**
     * Package-private and volatile, so code in this package can change them and every thread sees
     * the new value.
     */
    static volatile boolean usingCache = true;
    static volatile boolean bufferEnabled = true;

    public static boolean isUsingCache() {
        return usingCache;
    }

    public static boolean isBufferEnabled() {
        return bufferEnabled;
    }
}
