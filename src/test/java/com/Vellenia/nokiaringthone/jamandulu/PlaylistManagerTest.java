/*
 * Runs Audio536372_PlaylistManager and its sibling managers as intent services: each test sets an
 * action on an intent, has it handled on the test thread and reads the status from the broadcasts
 * collected. LOAD answers with the list or a reason (NOT_FOUND, STALE, ERROR_LOADING); EXPAND
 * turns the manager's pending list into tracks and can save it; SAVE writes the current list;
 * CANCEL affects the work handled after it. The current playlist is static state on the manager
 * class, read and set with getCurrentPlaylist and setCurrentPlaylist, so tests set it before the
 * action that uses it.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This manager's action and broadcast prefix, which holds the screen's name.
     */
    private static final String M = "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.";
    private static final String P = "com.Vellenia.nokiaringthone.jamandulu.";
    /**
     * The extras prefix is the same for every manager; the last test uses it with all six.
     */
    private static final String X = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.";
    private final Host host = new Host();
    /**
     * Registered at construction so every answer of the test is kept, in order.
     */
    private final Host.Broadcasts answers = new Host.Broadcasts(host.app, M + "broadcast.PLAYLIST_LOADED",
            M + "broadcast.PLAYLIST_NOT_LOADED", M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");

    private void handle(String action, Intent intent) {
        // Actions are named by prefixing M plus "action.", e.g. LOAD becomes M + "action.LOAD".
        intent.setAction(M + "action." + action);
        // create() then handleIntent() runs onHandleIntent at once; the idle delivers its
        // broadcasts.
        Robolectric.buildIntentService(Audio536372_PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
    }

    private static Intent file(long maxAge) {
        // Max age is in milliseconds; 86400000 is 24 × 60 × 60 × 1000, one day.
        return new Intent().putExtra(X + "FILENAME", "Audio536372_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadAnswersWithTheFileOrWhyNot() throws Exception {
        handle("LOAD", file(86400000L));
        // No file saved yet.
        assertEquals("NOT_FOUND", answers.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        Playlist list = PlaylistTest.tones("Audio536372/playlist_975565_417767_536372", 3);
        new Playlist.PlaylistLoader(list).save(host.app, "Audio536372_playlist.json");
        handle("LOAD", file(86400000L));
        assertEquals(list.id, answers.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(Audio536372_PlaylistManager.getCurrentPlaylist().hasSameTracks(list));
        // The status of this load is kept and can be read back from the app.
        assertEquals(PlaylistStatus.FRESH, Audio536372_PlaylistManager.readStatus(host.app));

        File saved = host.app.getFileStreamPath("Audio536372_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Rewrites savedAt to 1 ms after the epoch, far more than the one day allowed, so the same
        // file now loads as STALE.
        Files.write(saved.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1").getBytes(StandardCharsets.UTF_8));
        handle("LOAD", file(86400000L));
        assertEquals("STALE", answers.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    private static Intent expand(boolean save) {
        // The four resource arrays and the save flag; file(0) adds the file name the save writes.
        return file(0).putExtra(X + "FILES_RES_ID", R.array.Audio536372_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio536372_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio536372_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio536372_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void expandBuildsThePendingListAndSavesItWhenAsked() throws Exception {
        // Without a current playlist EXPAND has nothing to expand and reports ERROR_EXPANDING.
        Audio536372_PlaylistManager.setCurrentPlaylist(null);
        handle("EXPAND", expand(true));
        assertEquals("ERROR_EXPANDING", answers.last("ERROR").getStringExtra(X + "STATUS"));

        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(host.app);
        pending.path = "Audio536372/playlist_975565_417767_536372";
        // A pending list that has only a path, set as the current list for EXPAND to fill.
        Audio536372_PlaylistManager.setCurrentPlaylist(pending.build());
        handle("EXPAND", expand(true));
        // The ERROR of the first attempt is still there, since the answers are never cleared.
        assertEquals("[ERROR, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.names().toString());
        Playlist expanded = Audio536372_PlaylistManager.getCurrentPlaylist();
        assertEquals("Classic Ring", expanded.getItem(0).title);
        // The expanded list holds eight tracks, the first titled Classic Ring.
        assertEquals(8, expanded.size());
        assertTrue(host.app.getFileStreamPath("Audio536372_playlist.json").exists());
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        Audio536372_PlaylistManager.setCurrentPlaylist(PlaylistTest.tones("Audio536372/saved", 2));
        handle("SAVE", file(0));
        assertNotNull(answers.last("PLAYLIST_SAVED"));
        // Built without a list, the loader reads the file saved by SAVE.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "Audio536372_playlist.json");
        assertEquals(2, loader.build(host.app).size());
    }

    @Test
    public void cancelStopsTheWorkThatFollows() {
        // get() gives the service object, so CANCEL can go through onStartCommand before
        // onHandleIntent is called directly.
        Audio536372_PlaylistManager manager = Robolectric.buildIntentService(Audio536372_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        // The cancel sent before still applies to this load, which ends with CANCELLED_LOADING.
        manager.onHandleIntent(file(0).setAction(M + "action.LOAD"));
        Host.idle();
        assertEquals("CANCELLED_LOADING", answers.last("ERROR").getStringExtra(X + "STATUS"));
    }

    /** Every screen's manager: a file that holds no list, a cancel before an expand, and the player waiting for an expand. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyManagerReportsABadFileAndACancelledExpandAndHandsTheExpandedListOn() throws Exception {
        AudioService player = host.service(AudioService.class);
        // Screens 536372 to 536377; each manager class is found by its name through reflection.
        for (int screen = 536372; screen <= 536377; screen++) {
            String m = P + "Audio" + screen + ".PlaylistManager.";
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(P + "Audio" + screen + "_PlaylistManager");
            Host.Broadcasts answers = new Host.Broadcasts(host.app, m + "broadcast.PLAYLIST_NOT_LOADED", m + "broadcast.ERROR");
            // Every round uses file(), so all managers read Audio536372_playlist.json; text that
            // is not a list makes LOAD answer ERROR_LOADING.
            Files.write(host.app.getFileStreamPath("Audio536372_playlist.json").toPath(), "no list".getBytes(StandardCharsets.UTF_8));
            Robolectric.buildIntentService(type, file(0).setAction(m + "action.LOAD")).create().handleIntent();
            Host.idle();
            assertEquals(type.getSimpleName(), "ERROR_LOADING", answers.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

            // A valid list whose id names this round's screen, loaded next so the manager holds
            // it.
            new Playlist.PlaylistLoader(PlaylistTest.tones("Audio" + screen + "/list", 3)).save(host.app, "Audio536372_playlist.json");
            Robolectric.buildIntentService(type, file(0).setAction(m + "action.LOAD")).create().handleIntent();
            // An EXPAND without saving, aimed at this round's manager class.
            Intent expand = expand(false).setClass(host.app, type).setAction(m + "action.EXPAND");
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 5)
                    .putExtra(P + "extra.PLAYLIST_ID", "Audio" + screen + "/list")
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, screen, expand, 0)), 0, 1);
            host.runStartedServices();
            // The track at index 5 comes from the Audio536372 title array for every manager, as
            // the expand intent names those arrays.
            assertEquals(type.getSimpleName(), host.app.getResources().getStringArray(R.array.Audio536372_track_titles)[5],
                    player.getTrackTitle());

            // Cleared so only the cancelled expand's answers are counted.
            answers.received.clear();
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, expand).create();
            // CANCEL reaches the service before its expand is handled, so only ERROR with
            // CANCELLED_EXPANDING follows.
            manager.get().onStartCommand(new Intent(m + "action.CANCEL"), 0, 1);
            manager.handleIntent();
            Host.idle();
            assertEquals(type.getSimpleName(), "[ERROR]", answers.names().toString());
            assertEquals("CANCELLED_EXPANDING", answers.last("ERROR").getStringExtra(X + "STATUS"));
        }
    }
}
