package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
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
        assertEquals(8, recycler.getAdapter().getItemCount());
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

    private Audio536372 playing(int track) {
        Audio536372 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(track).itemView.performClick();
        host.runStartedServices();
        return screen;
    }

    private void click(Audio536372 screen, int id) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** The options menu of the screen's toolbar, prepared as when it opens. */
    private static Menu menu(Audio536372 screen) {
        screen.supportInvalidateOptionsMenu();
        Host.idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(Audio536372 screen, int id) {
        menu(screen).performIdentifierAction(id, 0);
        host.runStartedServices();
    }

    private String stored(String key) {
        return host.app.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        Audio536372 screen = open();
        click(screen, R.id.play);
        assertEquals("Classic Ring", Host.text(screen, R.id.track_title));
        assertTrue(host.service(AudioService.class).isPlaying());
        click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.service(AudioService.class).isPaused());
        click(screen, R.id.next);
        assertEquals("Chime", Host.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Classic Ring", Host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theSeekBarMovesPlaybackAndTheTimeLabel() {
        Audio536372 screen = playing(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle();
        assertEquals(1500, host.service(AudioService.class).getPosition());
        assertEquals("0:01", Host.text(screen, R.id.time_current));
    }

    @Test
    public void theTimeLabelBlinksWhilePaused() {
        Audio536372 screen = playing(0);
        View time = screen.findViewById(R.id.time_current);
        click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.play);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleButtonAndSubmenu() {
        Audio536372 screen = open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        int toasts = ShadowToast.shownToastCount();
        choose(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(off, shuffle.getColorFilter());
        assertEquals("the submenu shows no toast", toasts, ShadowToast.shownToastCount());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndSubmenu() {
        Audio536372 screen = playing(0);
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], stored("REPEAT_MODE"));
            assertEquals(modes[i], host.service(AudioService.class).getRepeatMode().name());
        }
        choose(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(screen).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesWhatIsPlayingStopsAndGoesToTheCurrentTrack() {
        Audio536372 screen = playing(1);
        choose(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        choose(screen, R.id.stop);
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", Host.text(screen, R.id.track_title));
    }

    @Test
    public void contextMenuSharesATrack() {
        Audio536372 screen = open();
        Host.pickFromRowMenu(screen, 1, "Share");
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void allowSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void setAsRingtoneGoesThroughTheSettingsAndStoragePermissions() {
        allowSettings(false);
        Audio536372 screen = open();
        Host.pickFromRowMenu(screen, 0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue("refused: nothing is set", host.runStartedServices().isEmpty());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        screen = open();
        Host.pickFromRowMenu(screen, 0, "Set as ringtone");
        storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsNotificationAndAlarmSoundWithPermissionHeld() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio536372 screen = open();
        Host.pickFromRowMenu(screen, 1, "Set as notification sound");
        host.runStartedServices();
        Host.pickFromRowMenu(screen, 2, "Set as alarm sound");
        host.runStartedServices();
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrADeviceWithoutTelephonyIsNoRingtone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HttpServer server = Host.serve(Host.answer("audio/mpeg", new byte[0]));
        try {
            Audio536372 screen = openWithStream(server);
            Host.pickFromRowMenu(screen, 0, "Set as alarm sound");
            assertEquals("A live stream can't be the alarm sound.", ShadowToast.getTextOfLatestToast());
            assertTrue(host.runStartedServices().isEmpty());
        } finally {
            server.stop(0);
        }
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio536372 screen = open();
        Host.pickFromRowMenu(screen, 0, "Set as notification sound");
        try {
            Host.pickFromRowMenu(screen, 0, "Set as ringtone");
            fail("a ringtone entry without telephony");
        } catch (AssertionError expected) {
            // no such entry
        }
    }

    @Test
    public void theScrollRowAndModesAreKeptWhenTheScreenComesBack() {
        ActivityController<Audio536372> first = host.open(Audio536372.class, new Intent(host.app, Audio536372.class));
        RecyclerView recycler = (RecyclerView) first.get().findViewById(R.id.recycler);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        Host.idle();
        click(first.get(), R.id.indicator_shuffle);
        click(first.get(), R.id.indicator_repeat);
        first.pause().stop().destroy();
        Audio536372 again = open();
        recycler = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals(3, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertTrue(menu(again).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void aRotationKeepsTheTrackInfoAndTheStatusText() {
        ActivityController<Audio536372> controller = host.open(Audio536372.class, new Intent(host.app, Audio536372.class));
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        Host.pickFromRowMenu(controller.get(), 2, "Track info");
        infoDialog();
        controller.recreate();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Beep", field(dialog, R.id.title_text));
        assertEquals("A short square beep.", field(dialog, R.id.description_text));
        assertEquals("Chime", Host.text(controller.get(), R.id.track_title));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceThePlayerIsBound() {
        Audio536372 screen = host.open(Audio536372.class, new Intent(host.app, Audio536372.class).putExtra("AutoPlayTrack", 4)).get();
        host.runStartedServices();
        assertEquals("Marimba", Host.text(screen, R.id.track_title));
        assertTrue(host.service(AudioService.class).isPlaying());
    }
}
