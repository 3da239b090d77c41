/*
 * The callback that receives a TrackInfo once it is ready.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/** Receives a track's info. */
public interface MetadataListener {
    void onTrackInfo(TrackInfo trackInfo);
}
