/*
 * Callback whose four tag arguments come in title, album, artist, year order.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/** Receives a track's tags; a tag the file lacks is null. */
public interface TrackTagsListener {
    void onTagsLoaded(String title, String album, String artist, String year);
}
