/*
 * Splits a millisecond count into whole minutes and two-digit seconds, dropping any leftover
 * milliseconds.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.Locale;

/** Times of a track, as minutes and seconds. */
public class TimeFormat {
    /** 75000 milliseconds give "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
