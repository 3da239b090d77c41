/*
 * Opens the asset's slice of its file descriptor in a MediaMetadataRetriever and reads four tags.
 * It hands them to the listener in the order title, album, artist, year. The retriever and the
 * descriptor are released on every path. A failed read still reaches the listener, with all four
 * values null.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, album, artist and year tags of a track in the app's assets. */
public class AssetTagsTask extends BackgroundTask<AssetFileDescriptor, String[]> {
    private final TrackTagsListener listener;

    public AssetTagsTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            // Four null slots keep onPostExecute's indexes 0 to 3 valid when setDataSource or
            // extraction throws.
            return new String[4];
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static String[] tags(MediaMetadataRetriever retriever) {
        return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
