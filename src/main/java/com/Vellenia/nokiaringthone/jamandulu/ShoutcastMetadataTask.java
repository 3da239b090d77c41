/*
 * Runs through BackgroundTask. doInBackground fetches and parses the status page, and
 * onPostExecute passes its result, which may be null, to the listener.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page, 7.html at the stream's host and port,
 * and hands what it tells (ShoutcastMetadata.empty() for any other page, null when none can be had)
 * to its listener.
 */
public class ShoutcastMetadataTask extends BackgroundTask<String, ShoutcastMetadata> {
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast answers its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A connect or read taking over ten seconds throws an IOException, which yields null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                return ShoutcastMetadata.parse(Playlist.readText(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URI is an IOException too, so it yields null rather than empty().
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
