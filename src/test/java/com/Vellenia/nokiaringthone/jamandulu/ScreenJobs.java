/*
 * Abstract base for the per-screen tests: a subclass names the screen class, its toolbar title,
 * its row titles and whether its list is expandable, and inherits every test here. The helpers
 * open the screen through Host, find rows in the recycler, and after each click or menu choice run
 * the started services so the player's and manager's intents are handled before the asserts.
 * Stored modes are read from the AudioActivity shared preferences, and managerActions drains the
 * manager intents that Host collects. shown keeps the controller of the last screen opened, for
 * tests that take it through its lifecycle.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every screen offers, each tried on the screen as the app joins it; a screen's own test
 * names the screen, its title and its tracks.
 */
public abstract class ScreenJobs {
    /**
     * JUnit makes a new test object per test, so each test gets its own Host.
     */
    final Host host = new Host();

    abstract Class<? extends AndromoActivity> screen();

    abstract String title();

    /** The titles of the list's rows, in order. */
    abstract List<String> tracks();

    /** The screen's list holds a playlist file, so it comes through the playlist manager. */
    abstract boolean expandable();

    String name() {
        // Used to build the manager class and the saved file name, e.g. name() + "_playlist.json".
        return screen().getSimpleName();
    }

    Activity open() {
        return open(new Intent(host.app, screen()));
    }

    /** The screen last opened. */
    ActivityController<? extends AndromoActivity> shown;

    Activity open(Intent intent) {
        // Keeps the controller in shown so a test can later pause, stop and destroy this screen.
        shown = host.open(screen(), intent);
        return shown.get();
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static String row(Activity screen, int position) {
        // A view holder exists only for rows laid out on screen; a row off screen gives null here
        // and the call fails.
        return ((TextView) list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    Activity playing(int track) {
        Activity screen = open();
        list(screen).findViewHolderForAdapterPosition(track).itemView.performClick();
        // Runs the play intent the tap starts, so the player is playing when this returns.
        host.runStartedServices();
        return screen;
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs any service the click started, such as the player's action.
        host.runStartedServices();
    }

    /** The options menu of the screen's toolbar, prepared as when it opens. */
    static Menu menu(Activity screen) {
        // Invalidating then idling makes the menu prepared again, so checked items follow the
        // current modes.
        screen.invalidateOptionsMenu();
        Host.idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void choose(Activity screen, int id) {
        menu(screen).performIdentifierAction(id, 0);
        host.runStartedServices();
    }

    String stored(String key) {
        // Mode 0 is MODE_PRIVATE; an absent key gives null.
        return host.app.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.AudioActivity", 0).getString(key, null);
    }

    static AlertDialog infoDialog() {
        // The dialog may appear only after later main-looper work, so the looper runs until the
        // latest dialog is an AlertDialog.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String field(AlertDialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field gives null, so assertNull on a field means the dialog does not show it.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    private List<String> managerActions() {
        // Keeps only the last part of each manager action, e.g. an action ending in
        // ".PlaylistManager.action.LOAD" gives "LOAD".
        List<String> actions = new ArrayList<String>();
        for (Intent intent : host.handedOver) {
            if (intent.getAction() != null && intent.getAction().contains(".PlaylistManager.action.")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        // Clearing means the next call sees only intents handed over after this one.
        host.handedOver.clear();
        return actions;
    }

    @Test
    public void theLauncherOpensTheScreenWithItsList() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(android.R.id.list);
        int position = 0;
        // Walks the launcher's rows until one equals the title; a title not listed runs past the
        // end.
        while (!title().equals(screens.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(screens).performItemClick(position);
        // Opens the intent the launcher started, so the screen gets whatever it put there.
        Activity screen = open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(title(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            // Scrolling each row into view and idling lays it out so row() can read it.
            list(screen).scrollToPosition(i);
            Host.idle();
            rows.add(row(screen, i));
        }
        assertEquals(tracks(), rows);
        if (expandable()) {
            // A first start of an expandable screen finds no saved file, so LOAD is followed by
            // EXPAND, and the expanded list is saved.
            assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
            assertTrue(host.app.getFileStreamPath(name() + "_playlist.json").exists());
            // A second screen built directly, not through open(), so shown is left alone; the
            // saved file lets LOAD serve it without EXPAND.
            Robolectric.buildActivity(screen(), new Intent(host.app, screen())).setup();
            host.runStartedServices();
            List<String> actions = managerActions();
            assertEquals("the next start loads the saved list", "LOAD", actions.get(0));
            assertFalse(actions.contains("EXPAND"));
        } else {
            // A list built at once hands nothing to the manager.
            assertEquals(Arrays.asList(), managerActions());
        }
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        Activity screen = playing(1);
        assertEquals(tracks().get(1), Host.text(screen, R.id.track_title));
        // A 2000 ms track shown as minutes and seconds.
        assertEquals("0:02", Host.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(list(screen).findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        Activity screen = open();
        click(screen, R.id.play);
        assertEquals(tracks().get(0), Host.text(screen, R.id.track_title));
        assertTrue(player().isPlaying());
        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals(tracks().get(1), Host.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(tracks().get(0), Host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // Calls the listener as a user drag would, with fromUser true; 1500 ms shows as "0:01"
        // because the label keeps whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle();
        assertEquals(1500, player().getPosition());
        assertEquals("0:01", Host.text(screen, R.id.time_current));
    }

    @Test
    public void theTimeLabelBlinksWhilePaused() {
        Activity screen = playing(0);
        View time = screen.findViewById(R.id.time_current);
        click(screen, R.id.pause);
        // While paused the label changes every 500 ms: hidden after the first step, shown after
        // the second.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.play);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Resuming stops the blinking with the label visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.pause);
        // Takes the screen through to destroy; the blinking must stop with it.
        shown.pause().stop().destroy();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("a screen that is gone blinks no more", View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenus() {
        Activity screen = playing(0);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The filter before shuffle is turned on, to compare with after each change.
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        // Counting toasts shows the submenu choice below adds none, unlike the indicator button.
        int toasts = ShadowToast.shownToastCount();
        choose(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(off, shuffle.getColorFilter());
        assertEquals("the submenu shows no toast", toasts, ShadowToast.shownToastCount());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());

        String[] said = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            // From OFF each click moves one step: ONE_TRACK, ALL_TRACKS, then OFF again, with a
            // toast, a stored value and the player's mode each time.
            click(screen, R.id.indicator_repeat);
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], stored("REPEAT_MODE"));
            assertEquals(modes[i], player().getRepeatMode().name());
        }
        choose(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(screen).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTheOptionsAndContextMenusAndStop() {
        Activity screen = playing(1);
        choose(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + tracks().get(1), share.getStringExtra(Intent.EXTRA_TEXT));
        // Row 0's context menu shares that row's track, not the one playing.
        Host.pickFromRowMenu(screen, 0, "Share");
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + tracks().get(0)));
        choose(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        choose(screen, R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A stop clears the title to "".
        assertEquals("", Host.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        Activity screen = open();
        String folder = player().getPlaylist().folder;
        // The asset path is the list's folder, a slash and the track's uri.
        AssetFileDescriptor file = host.app.getAssets().openFd(folder + "/" + player().getPlaylist().getItem(0).uri);
        // The metadata is keyed by this descriptor, offset and length, so it is returned only to a
        // retriever given the same source.
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone Player");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Host.pickFromRowMenu(screen, 0, "Track info");
        AlertDialog dialog = infoDialog();
        // Without a title tag the dialog falls back on the track's own title.
        assertEquals("without a title tag, the track's title", tracks().get(0), field(dialog, R.id.title_text));
        assertEquals("Ringtone Player", field(dialog, R.id.artist_text));
        assertEquals("2026", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.album_text));
        assertEquals("the track's own description", player().getPlaylist().getItem(0).description, field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneWithPermissionGranted() {
        // Granted before the screen opens, so picking the menu item starts the service.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open();
        Host.pickFromRowMenu(screen, 0, "Set as ringtone");
        // The first service started is SetRingtoneService, and once it has run the default
        // ringtone is set.
        List<Intent> started = host.runStartedServices();
        assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theScrollRowAndModesAreKeptWhenTheScreenComesBack() {
        // Opened through Host, not open(), so shown keeps its earlier value.
        ActivityController<? extends AndromoActivity> first = host.open(screen(), new Intent(host.app, screen()));
        ((LinearLayoutManager) list(first.get()).getLayoutManager()).scrollToPositionWithOffset(3, 0);
        Host.idle();
        click(first.get(), R.id.indicator_shuffle);
        // One click each: shuffle goes on and repeat goes from OFF to ONE_TRACK.
        click(first.get(), R.id.indicator_repeat);
        // The full teardown means the next screen can only take the row and modes from what was
        // stored.
        first.pause().stop().destroy();
        Activity again = open();
        assertEquals(3, ((LinearLayoutManager) list(again).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertTrue(menu(again).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshFromTheOptionsMenuExpandsTheListAgain() {
        Activity screen = open();
        if (!expandable()) {
            // Only an expandable list has a refresh item; the rest of the test does not apply.
            assertNull("a list built at once has nothing to refresh", menu(screen).findItem(R.id.refresh));
            return;
        }
        // Cleared so the first intent handed over is the one refresh sends.
        host.handedOver.clear();
        choose(screen, R.id.refresh);
        // A short class name begins with a dot when the class is in the app's package;
        // substring(1) drops it.
        assertEquals(name() + "_PlaylistManager", host.handedOver.get(0).getComponent().getShortClassName().substring(1));
        assertTrue(host.handedOver.get(0).getAction().endsWith(".EXPAND"));
        assertEquals(tracks().size(), list(screen).getAdapter().getItemCount());
        // After expanding, the refresh item's action view is removed, so no spinner remains.
        assertNull("the spinner stops", menu(screen).findItem(R.id.refresh).getActionView());
    }

    /** A screen whose list is built at once still has its manager; it answers its intents as the first screen's does. */
    void theManagerAnswersLoadExpandAndSave(Consumer<Playlist> setPending) throws Exception {
        // The manager's prefix holds the screen's name, so each screen's manager answers on its
        // own broadcasts.
        String manager = "com.Vellenia.nokiaringthone.jamandulu." + name() + ".PlaylistManager.";
        String extra = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.";
        Host.Broadcasts answers = new Host.Broadcasts(host.app, manager + "broadcast.PLAYLIST_LOADED",
                manager + "broadcast.PLAYLIST_NOT_LOADED", manager + "broadcast.PLAYLIST_EXPANDED", manager + "broadcast.PLAYLIST_SAVED");
        // The manager class is the screen class name plus "_PlaylistManager"; a one-day max age,
        // in ms.
        Intent file = new Intent().setClassName(host.app, screen().getName() + "_PlaylistManager")
                .putExtra(extra + "FILENAME", name() + "_playlist.json").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L);
        // No file yet, so this first LOAD answers NOT_FOUND.
        host.app.startService(new Intent(file).setAction(manager + "action.LOAD"));
        host.runStartedServices();
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(host.app);
        pending.path = name() + "/playlist";
        // The subclass passes the setter of its own manager's pending list, which the EXPAND below
        // fills.
        setPending.accept(pending.build());
        Intent expand = new Intent(file).setAction(manager + "action.EXPAND").putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds each array name, e.g. "TRACK_TYPES" becomes name() + "_track_types" and
            // "FILES" becomes name() + "_track_files"; getIdentifier returns 0 for a name it
            // cannot find.
            String arrayName = name() + "_track_" + array.toLowerCase(java.util.Locale.US).replace("track_", "");
            expand.putExtra(extra + array + "_RES_ID", host.app.getResources().getIdentifier(arrayName, "array", host.app.getPackageName()));
        }
        host.app.startService(expand);
        host.app.startService(new Intent(file).setAction(manager + "action.LOAD"));
        host.app.startService(new Intent(file).setAction(manager + "action.SAVE"));
        // All three started intents run here in the order started: the expand, whose save flag
        // adds a PLAYLIST_SAVED, then the load of the saved file, then the save.
        host.runStartedServices();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", answers.names().toString());
        assertEquals("NOT_FOUND", answers.received.get(0).getStringExtra(extra + "STATUS"));
        // The loaded list's id is the pending list's path.
        assertEquals(pending.path, answers.last("PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
    }
}
