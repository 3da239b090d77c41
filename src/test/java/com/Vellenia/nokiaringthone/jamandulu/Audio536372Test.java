/*
 * Gives ScreenJobs the Classic Tones screen (class, title, eight tracks in list order, not
 * expandable) and adds tests only this screen gets. These cover the track-info dialog for a live
 * stream, setting a track as ringtone, notification or alarm sound behind the settings and storage
 * permissions, keeping state across a rotation, the AutoPlayTrack extra, and up navigation. The
 * tests lean on inherited helpers: host, open, player, list, infoDialog and field. A row number in
 * a test is an index into tracks(), so row 1 is "Chime", row 2 "Beep" and row 4 "Marimba".
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio536372Test extends ScreenJobs {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio536372.class;
    }

    @Override
    String title() {
        return "Classic Tones";
    }

    @Override
    List<String> tracks() {
        // Order matters: the tests below name rows by index into this list.
        return Arrays.asList("Classic Ring", "Chime", "Beep", "Double Ring", "Marimba", "Siren", "Bleep", "Chirp");
    }

    @Override
    boolean expandable() {
        return false;
    }

    /** The player holds this screen's list with a live stream of the server in it; the screen adopts it. */
    private Activity openWithStream(HttpServer server) {
        // The one-row list puts the server's URL at row 0, titled "Radio" with description "Live",
        // which is the row the stream tests pick.
        Playlist list = new Playlist.PlaylistExpander("Audio536372/playlist_975565_417767_536372", null).withResources(
                new String[]{Host.url(server, "/stream")}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{"stream"}).build();
        // Set on the player before the screen opens, so the screen finds it when it binds.
        player().setPlaylist(list);
        return open();
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        // The assertions below tie 12, 9 and 128 in this body to listeners, unique listeners and
        // bitrate, and tie the trailing "Song - Band" to the text shown under the station name.
        HttpServer server = Host.serve(Host.answer("text/html", "<html><body>12,1,40,100,9,128,Song - Band</body></html>".getBytes()));
        try {
            Host.pickFromRowMenu(openWithStream(server), 0, "Track info");
            AlertDialog dialog = infoDialog();
            // The title joins station name and song with a blank line, built from the platform
            // separator so the expected text matches on any OS.
            String eol = System.getProperty("line.separator");
            assertEquals("Radio" + eol + eol + "Song - Band", field(dialog, R.id.title_text));
            String status = field(dialog, R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
        } finally {
            server.stop(0);
        }
        // Second run: a plain-text reply that is no status page, so no status shows and the dialog
        // falls back to the row's description.
        server = Host.serve(Host.answer("text/plain", "ICY 200 OK".getBytes()));
        try {
            // Clears the dialogs recorded by the first run, so the dialog read next belongs to
            // this run.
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

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package: MODE_ALLOWED when
     * allowed, otherwise MODE_ERRORED.
     */
    private void allowSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the default sound of the given RingtoneManager type from the shadowed settings; null
     * while nothing has set it.
     */
    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * Full path with nothing granted: confirm dialog, settings screen for a result, then a storage
     * request. Refusing storage leaves the ringtone unset; granting it on a second try sets it.
     */
    @Test
    public void setAsRingtoneGoesThroughTheSettingsAndStoragePermissions() {
        allowSettings(false);
        Activity screen = open();
        Host.pickFromRowMenu(screen, 0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result comes back, so the screen sees writable settings and moves on
        // to asking for storage.
        allowSettings(true);
        // Feeding the result to the screen is what leads on to the storage request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // An empty list means no service was started at all.
        assertTrue("refused: nothing is set", host.runStartedServices().isEmpty());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        // The app op is still allowed, so this time the pick goes straight to the storage request
        // with no dialog.
        screen = open();
        Host.pickFromRowMenu(screen, 0, "Set as ringtone");
        storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsNotificationAndAlarmSoundWithPermissionHeld() {
        // Storage is granted up front, so each pick starts its service at once. The ringtone
        // staying null shows each pick sets only its own type.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open();
        // Row 1 is "Chime" and row 2 "Beep".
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
        // The server only has to exist to give the stream row a URL.
        HttpServer server = Host.serve(Host.answer("audio/mpeg", new byte[0]));
        try {
            Host.pickFromRowMenu(openWithStream(server), 0, "Set as alarm sound");
            // A stream is refused with a toast and starts no service.
            assertEquals("A live stream can't be the alarm sound.", ShadowToast.getTextOfLatestToast());
            assertTrue(host.runStartedServices().isEmpty());
        } finally {
            server.stop(0);
        }
        // PHONE_TYPE_NONE makes the device report no telephony, which takes the ringtone entry out
        // of the row menu.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Activity screen = open();
        // The notification entry is still offered; pickFromRowMenu throws AssertionError only when
        // no entry has the title.
        Host.pickFromRowMenu(screen, 0, "Set as notification sound");
        try {
            Host.pickFromRowMenu(screen, 0, "Set as ringtone");
            fail("a ringtone entry without telephony");
        } catch (AssertionError expected) {
            // no such entry
        }
    }

    @Test
    public void aRotationKeepsTheTrackInfoAndTheStatusText() {
        // The controller is kept so that recreate can stand in for a rotation.
        ActivityController<? extends AndromoActivity> controller = host.open(screen(), new Intent(host.app, screen()));
        // Clicking row 1 plays "Chime", which becomes the status text checked after the rotation.
        list(controller.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        // The info dialog is for row 2, "Beep", a different track from the one playing.
        Host.pickFromRowMenu(controller.get(), 2, "Track info");
        infoDialog();
        controller.recreate();
        // Lets the recreated activity finish restoring and show its dialog again before the
        // checks.
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Beep", field(dialog, R.id.title_text));
        assertEquals("A short square beep.", field(dialog, R.id.description_text));
        assertEquals("Chime", Host.text(controller.get(), R.id.track_title));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceThePlayerIsBound() {
        // AutoPlayTrack 4 picks index 4 of tracks(), "Marimba"; playback starts only once
        // runStartedServices lets the screen reach the player.
        Activity screen = open(new Intent(host.app, screen()).putExtra("AutoPlayTrack", 4));
        host.runStartedServices();
        assertEquals("Marimba", Host.text(screen, R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void upLeadsToTheLauncher() {
        Activity screen = open();
        // android.R.id.home is the up button; true means handled, and the screen starts the
        // launcher and finishes.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
