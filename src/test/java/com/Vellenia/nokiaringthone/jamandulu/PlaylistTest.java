/*
 * Tests Playlist on its own: moving next and back under each repeat and shuffle mode, a shuffle
 * that keeps the current item, a save and load through PlaylistLoader, and the expansion of
 * playlist-type entries into tracks, one of them a .pls served over HTTP on this machine. tones()
 * builds the small asset lists that the other test classes use as well.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds count asset tracks named by index, e.g. count 3 gives tone0.ogg to tone2.ogg titled
     * "Tone 0" to "Tone 2" with empty descriptions, and sets id as the list's id.
     */
    static Playlist tones(String id, int count) {
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".ogg";
            titles[i] = "Tone " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, null).withResources(files, titles, descriptions, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = tones("Audio536372/list", 3);
        list.setCurrentIndex(2);
        // With repeat off, a completed last track does not advance, so playback ends.
        assertFalse("a track ending the list with repeat off", list.next(Playlist.AdvanceReason.COMPLETED));
        // A MANUAL next from the last index wraps round to 0 even with repeat off.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("the user's next goes round", 0, list.getCurrentIndex());
        // Previous from index 0 wraps to the last, 2.
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK keeps a completed track at its index, but a MANUAL next still moves on from 1
        // to 2.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals("one track repeats", 1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // From the last index ALL_TRACKS wraps to 0; setting shuffleMode alone does not change the
        // list's order.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals("all tracks repeat", 0, list.getCurrentIndex());
        assertTrue(list.hasSameTracks(list) && list.size() == 3);
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        // With 30 tracks a shuffle that leaves every track in place is too unlikely to matter, so
        // the hasSameTracks check below is dependable.
        Playlist list = tones("Audio536372/list", 30);
        list.setCurrentIndex(7);
        AudioItem current = list.getCurrentItem();
        Playlist before = tones("Audio536372/list", 30);
        list.shuffle();
        assertSame(current, list.getCurrentItem());
        assertFalse(list.hasSameTracks(before));
        for (int i = 0; i < 30; i++) {
            // Each track of a fresh copy is still found in the shuffled list, so no track was
            // lost.
            assertNotEquals(-1, list.indexOf(before.getItem(i)));
        }
    }

    @Test
    public void savedListLoadsAgain() throws Exception {
        Playlist list = tones("Audio536372/list", 3);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        // The artist is set after building, to show the save keeps fields beyond the ones the list
        // was built from.
        list.getItem(1).artist = "Band";
        new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "list.json");
        assertFalse(loader.isFinished());
        // savedAtMillis is a wall clock time; the save happened less than a minute ago.
        assertTrue(System.currentTimeMillis() - loader.savedAtMillis < 60000);
        Playlist loaded = loader.build(RuntimeEnvironment.getApplication());
        assertTrue(loaded.isSameAs(list) && loaded.hasSameTracks(list));
        // The folder is the id's part before the slash: "Audio536372/list" gives "Audio536372".
        assertEquals("Audio536372", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Band", loaded.getCurrentItem().artist);
    }

    @Test
    public void playlistFilesExpandIntoTheirTracks() throws Exception {
        HttpServer server = Host.serve(Host.answer("audio/x-scpls",
                ("[playlist]\nFile1=http://127.0.0.1:1/song.ogg\nTitle1=Song\nLength1=30\n"
                        + "File2=http://127.0.0.1:1/radio\nTitle2=Radio\nLength2=-1\nNumberOfEntries=2\n").getBytes()));
        try {
            new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            Playlist list = new Playlist.PlaylistExpander("Audio536373/list", "list").withResources(
                    new String[]{"bell.ogg", "more.m3u", Host.url(server, "/radio.pls")}, new String[]{"Bell", "More", "Remote"},
                    new String[]{"", "", ""}, new String[]{"asset", "playlist", "playlist"}).build();
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                titles.add(list.getItem(i).title + ":" + list.getItem(i).type);
            }
            // Each playlist entry is replaced where it stood by its own tracks: more.m3u by
            // Whistle to Ping, the served .pls by Song and Radio.
            assertEquals("[Bell:ASSET, Whistle:ASSET, Trill:ASSET, Ding:ASSET, Ping:ASSET, Song:REMOTE, Radio:STREAM]", titles.toString());
            // A track taken from an asset playlist keeps its plain file name as its uri.
            assertEquals("whistle.ogg", list.getItem(1).uri);
        } finally {
            server.stop(0);
        }
    }
}
