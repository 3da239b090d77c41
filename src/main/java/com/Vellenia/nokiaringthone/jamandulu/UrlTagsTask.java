/*
 * Reads a remote track's tags for the listener. doInBackground opens the first URI with empty
 * request headers, and AssetTagsTask.tags turns the retriever into the tag array. onPostExecute
 * then spreads that array over the listener's four arguments, and AssetTagsTask.release frees the
 * retriever on every path.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title, album, artist and year tags of a remote track. */
public class UrlTagsTask extends BackgroundTask<String, String[]> {
    private final TrackTagsListener listener;

    public UrlTagsTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetTagsTask.tags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            AssetTagsTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
