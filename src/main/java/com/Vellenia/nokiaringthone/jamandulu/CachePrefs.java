package com.Vellenia.nokiaringthone.jamandulu;

/**
 * The audio cache switches. Caching is on unless it is turned off.
 */
public class CachePrefs {
    static volatile boolean usingCache = true;

    public static boolean isUsingCache() {
        return usingCache;
    }
}
