/*
 * Plain holder for three tag strings, with no logic of its own.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/** A track's tags. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
