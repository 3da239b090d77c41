/*
 * Drives AudioService directly through onStartCommand under Robolectric, with a playlist built
 * from the Audio536372 resource arrays, and checks the state broadcasts it sends, the track it
 * lands on and its position. Each request idles the main looper so that preparation and broadcasts
 * have run before the asserts. Advancing the looper clock with play() lets the shadow media player
 * reach the end of a track. The last tests run SetRingtoneService as an intent service and read
 * the default sounds back through RingtoneManager, and hand the player a load intent for a list it
 * does not hold.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {
    /**
     * Prefix shared by the player's actions, extras and broadcasts.
     */
    private static final String P = "com.Vellenia.nokiaringthone.jamandulu.";
    /**
     * Prefix of SetRingtoneService's extras and of the broadcasts it answers with.
     */
    private static final String R_ = P + "SetRingtoneService.";
    private final Host host = new Host();
    /**
     * Registered when the test object is built, so it also holds anything sent while the player
     * starts in startPlayer.
     */
    private final Host.Broadcasts states = new Host.Broadcasts(host.app, P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR");
    private AudioService service;
    private Playlist list;

    @Before
    public void startPlayer() {
        // Sets the list before any request, so every test begins with this list and nothing
        // playing.
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio536372/playlist_975565_417767_536372";
        list = expander.fromResources(host.app, R.array.Audio536372_track_files, R.array.Audio536372_track_titles,
                R.array.Audio536372_track_descriptions, R.array.Audio536372_track_types).build();
        service.setPlaylist(list);
    }

    private void send(String action, int track) {
        // The track extra goes with every action. For next, passing 0 still moved from 1 to 2, so
        // only play takes its track from this index.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", track), 0, 1);
        // Without idling, preparation and the state broadcasts would still be queued when the test
        // asserts.
        Host.idle();
    }

    /**
     * Joins the STATE extra of each collected broadcast with spaces, e.g. Preparing then Playing
     * gives "Preparing Playing", and clears them so the next call sees only newer states. No
     * broadcasts give "".
     */
    private String states() {
        String names = "";
        for (Intent intent : states.received) {
            names += intent.getStringExtra(P + "extra.STATE") + " ";
        }
        states.received.clear();
        return names.trim();
    }

    private static void play(long millis) {
        // Moves the main looper clock forward; 2100 ms outruns the 2000 ms track below and makes
        // it complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndSkips() {
        send(service.getPlayAction(), 1);
        assertEquals("Preparing Playing", states());
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(2000, service.getDuration());
        play(500);
        send(service.getPauseAction(), 0);
        assertEquals("Paused", states());
        send(service.getPlayAction(), 1);
        // A resume from pause reuses the prepared track, so only Playing is sent.
        assertEquals("resumed, not prepared again", "Playing", states());
        // The 500 ms played before the pause are kept.
        assertTrue(service.getPosition() >= 500);
        send(service.getNextAction(), 0);
        assertEquals(2, list.getCurrentIndex());
        assertEquals("Preparing Playing", states());
        send(service.getPrevAction(), 0);
        assertEquals(1, list.getCurrentIndex());
        send(service.getStopAction(), 0);
        // States were not drained after prev, so its Preparing Playing comes before the stop's
        // Stopped.
        assertEquals("Preparing Playing Stopped", states());
        // A stopped player reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        int last = list.size() - 1;
        send(service.getPlayAction(), last);
        // Drops the Preparing Playing of the play request, leaving only what the track's end
        // causes.
        states();
        play(2100);
        assertEquals("repeat off ends the list", "Stopped", states());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), last);
        play(2100);
        assertEquals(last, list.getCurrentIndex());
        // The play request gives the first Preparing Playing; the completion under ONE_TRACK
        // prepares the same index again for the second.
        assertEquals("Preparing Playing Preparing Playing", states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index to 0 and keeps playing.
        play(2000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePreparedIsAnError() {
        // Nothing is fetched: addException makes the shadow player fail with this IOException when
        // given this source.
        AudioItem remote = new AudioItem("http://127.0.0.1:9/missing.ogg", "Missing", "", AudioItem.Type.REMOTE);
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("unreachable"));
        // The constructor with null is the one used when arrays are passed straight to
        // withResources, as tones() in PlaylistTest does.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio536372/remote", null);
        Playlist remoteList = expander.withResources(new String[]{remote.uri}, new String[]{"Missing"}, new String[]{""},
                new String[]{"remote"}).build();
        service.setPlaylist(remoteList);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // A failed preparation leaves the player stopped and sends "Unable to play " plus the
        // track's title.
        assertEquals("Unable to play Missing", states.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    private Host.Broadcasts setSound(AudioItem item, int type) {
        // Registered before the service runs, so its answer is caught.
        Host.Broadcasts answers = new Host.Broadcasts(host.app, R_ + "RINGTONE_SET", R_ + "ERROR");
        // handleIntent runs the service's work on the test thread; the item, the list's folder and
        // the RingtoneManager type travel as extras.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent().putExtra(R_ + "AUDIO_ITEM", item)
                .putExtra(R_ + "AUDIO_FOLDER", list.folder).putExtra(R_ + "RINGTONE_TYPE", type)).create().handleIntent();
        Host.idle();
        return answers;
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultSound() throws Exception {
        assertEquals("[RINGTONE_SET]", setSound(list.getItem(0), RingtoneManager.TYPE_RINGTONE).names().toString());
        // The new default ringtone reads back as many bytes as the asset.
        assertEquals(host.app.getAssets().open("Audio536372/classic.ogg").available(), host.app.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)).available());

        assertEquals("[RINGTONE_SET]", setSound(list.getItem(1), RingtoneManager.TYPE_ALARM).names().toString());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Each request sets only its own type; the notification sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // A path with nothing behind it is answered with ERROR and no RINGTONE_SET.
        AudioItem unreadable = new AudioItem("/no/such/tone.ogg", "None", "", AudioItem.Type.REMOTE);
        assertEquals("[ERROR]", setSound(unreadable, RingtoneManager.TYPE_NOTIFICATION).names().toString());
    }

    @Test
    public void setRingtoneServiceReadsARemoteTrackFromItsUrl() throws Exception {
        // Not real audio; the test checks only that these bytes arrive unchanged.
        byte[] song = "ID3 served song bytes".getBytes("UTF-8");
        HttpServer server = Host.serve(Host.answer("audio/mpeg", song));
        try {
            AudioItem remote = new AudioItem(Host.url(server, "/song.mp3"), "Song", "", AudioItem.Type.REMOTE);
            assertEquals("[RINGTONE_SET]", setSound(remote, RingtoneManager.TYPE_NOTIFICATION).names().toString());
        } finally {
            // Stopped in finally so the port is freed even when the assert fails.
            server.stop(0);
        }
        InputStream sound = host.app.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // The server is gone by now, so the bytes must have been stored where the default URI
        // points.
        assertArrayEquals(song, sound.readAllBytes());
    }

    @Test
    public void aPlayRequestForAnotherListLoadsItThroughItsManagerFirst() throws Exception {
        Playlist saved = list;
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio536372_playlist.json");
        // The player holds a different list, so the play request below names a list it must first
        // get.
        service.setPlaylist(PlaylistTest.tones("Audio536373/other", 2));
        Intent load = Audio536372_PlaylistManager.buildLoadIntent(host.app, "Audio536372_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)), 0, 1);
        // Until the manager's work runs, the player waits instead of playing from its current
        // list.
        assertTrue("nothing plays before the list is there", service.isStopped());
        // Running the started manager service brings the saved list to the player, which then
        // plays index 2 as asked.
        host.runStartedServices();
        assertTrue(saved.isSameAs(service.getPlaylist()));
        assertEquals("Beep", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }
}
