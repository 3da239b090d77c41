package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio536372Test {
    private final Host host = new Host();

    private Audio536372 open() {
        return host.open(Audio536372.class, new Intent(host.app, Audio536372.class)).get();
    }

    private static String row(Audio536372 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((android.widget.TextView) recycler.findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracks() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals("Classic Tones", screens.getItemAtPosition(0));
        shadowOf(screens).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio536372 screen = host.open(Audio536372.class, intent).get();
        assertEquals("Classic Tones", screen.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Classic Ring", row(screen, 0));
        assertEquals("Beep", row(screen, 2));
        assertEquals("No track", Host.text(screen, R.id.track_title));
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        Audio536372 screen = open();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        assertEquals("Chime", Host.text(screen, R.id.track_title));
        assertEquals("0:02", Host.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    private static AlertDialog infoDialog() {
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(AlertDialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        AssetFileDescriptor file = host.app.getAssets().openFd("Audio536372/classic.ogg");
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Classic Ring");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone Player");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Classics");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio536372 screen = open();
        Host.pickFromRowMenu(screen, 0, "Track info");
        AlertDialog dialog = infoDialog();
        assertEquals("Classic Ring", field(dialog, R.id.title_text));
        assertEquals("Ringtone Player", field(dialog, R.id.artist_text));
        assertEquals("Classics", field(dialog, R.id.album_text));
        assertEquals("2026", field(dialog, R.id.year_text));
        assertEquals("A trembling two-tone ring.", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    /** The player holds this screen's list with a live stream of the server in it; the screen adopts it. */
    private Audio536372 openWithStream(HttpServer server) {
        Playlist list = new Playlist.PlaylistExpander("Audio536372/playlist_975565_417767_536372", null).withResources(
                new String[]{Host.url(server, "/stream")}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{"stream"}).build();
        host.service(AudioService.class).setPlaylist(list);
        return open();
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        HttpServer server = Host.serve(Host.answer("text/html", "<html><body>12,1,40,100,9,128,Song - Band</body></html>".getBytes()));
        try {
            Host.pickFromRowMenu(openWithStream(server), 0, "Track info");
            AlertDialog dialog = infoDialog();
            String eol = System.getProperty("line.separator");
            assertEquals("Radio" + eol + eol + "Song - Band", field(dialog, R.id.title_text));
            String status = field(dialog, R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
        } finally {
            server.stop(0);
        }
        server = Host.serve(Host.answer("text/plain", "ICY 200 OK".getBytes()));
        try {
            ShadowDialog.reset();
            Host.pickFromRowMenu(openWithStream(server), 0, "Track info");
            AlertDialog dialog = infoDialog();
            assertEquals("Radio", field(dialog, R.id.title_text));
            assertNull(field(dialog, R.id.shoutcast_text));
            assertEquals("Live", field(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }
}
