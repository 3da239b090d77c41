/*
 * Shows a playlist of audio tracks in a RecyclerView, with a control bar for play, pause, seek,
 * shuffle and repeat, while playback itself runs in AudioService, which the activity binds in
 * onStart and unbinds in onStop. The playlist is built straight from resource arrays or, when it
 * is expandable, comes from Audio536376_PlaylistManager, a service that loads, expands and saves
 * it and replies through local broadcasts handled by PlaylistManagerReceiver. Nearly every method
 * checks the shared playlist field and the bound audioService, and isPlayingCurrent decides
 * whether service events and controls apply to this screen. A long press offers a track info
 * dialog filled by background tag or metadata tasks, sharing, and setting a track as ringtone,
 * notification or alarm sound through SetRingtoneService after storage and system-settings
 * permission steps. Shuffle and repeat choices are kept in shared preferences, which win over the
 * playlist and the service whenever the modes are read.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. It is also the item-click and
 * context-menu listener of the PlaylistAdapter that refreshList creates, so list taps arrive in
 * onItemClick and long presses in onCreateContextMenu and onContextItemSelected.
 */
public class Audio536376 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Context menu group IDs
    private static final int CM_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these as its group id and the row's list position as
     * its item id. onContextItemSelected switches on the group and reads the position back from
     * the item id. onCreateContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_TRACK_INFO = 6;
    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_PLAY_1 = 14;
    private static final int CM_GROUP_PLAY_2 = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_REWIND = 18;
    private static final int CM_GROUP_DELETE_CACHED = 19;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Sound-type codes sent to SetRingtoneService and accepted by getSoundTypeName. They differ
     * from the codes 1, 2 and 3 that the context menu passes to setTrackAsType, which maps 3 to
     * TYPE_ALARM (4).
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * the progress dialog starts the metadata fetch, and the track info dialog replaces it once
     * results arrive.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound request.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static final ParentReachability parentChecker = new ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. The disconnect callback leaves it in
     * place, so each use null-checks it instead of relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete menu actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog reuses it to fill the
     * sections, and onSaveInstanceState reuses it to read the scroll offset.
     */
    private View trackInfoView;

    // Track info view state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared when
     * a result or a failure arrives. A non-null value restored in onCreate counts as a track info
     * request in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running tag or metadata task. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata query returned null. isNewBadHtml compares
     * against it, so that stream is not queried again. It is volatile so any thread reading it
     * sees the latest write, and it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onRestart re-expands or reloads, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is waiting, refreshList and onServiceConnected start track 0
     * and then clear it. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null before the menu is built or when the action
     * was removed, and the refresh animation methods check for that.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before refreshItem existed.
     * onCreateOptionsMenu starts the animation at that point, and the flag is saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected it may be the service's own instance,
     * so index and mode changes made here can also change what the service holds.
     */
    private Playlist playlist;
    private AudioCacheApi pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton btn_play;
    private ImageButton btn_pause;
    /**
     * Resource id of the app label, looked up once in onCreate. The share actions use it for their
     * fallback text, the listening_to string with the app name.
     */
    int appLabelId = -1;
    /**
     * A set-as-sound request kept pending while a permission dialog or the settings screen is
     * open; -1 in both fields means none. Both are reset once the request runs, is refused or is
     * cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Alpha 0xDF over white gives a slightly translucent white, used until applyTheme sets the
     * theme's colors.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * bindRequested marks a bind that is already under way, so onStart and playTrackAt do not bind
     * twice before the connection arrives. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These per-action switches gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Current phase of the time-label blink; the blinker runnable flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so the runnables posted to it run on the main thread.
     * Background tag and metadata callbacks post their dialog work here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    // Track to start playing once the AudioService connection completes
    private int autoPlayTrack = -1;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs after bindService connects. It reconciles this screen's playlist with the one the
        // service holds, then honors any auto-play or refresh request that was waiting for the
        // service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to AudioService, get the service instance from the binder
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // Refreshes the control bar as soon as the service is known and before the playlists
            // are reconciled, so the seek bar and title reflect whatever the service is already
            // playing.
            updatePlaybackUi();
            // A paused track of this playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // There are three cases. If the service holds an equal playlist, its instance is
            // adopted, so index and state are shared. If it holds none or an empty one, it is
            // handed ours. If it holds a different non-empty one, that playlist is left alone and
            // the other screen's playback keeps going.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        // Resets the start offset and the continue flag, so the next play starts
                        // the track from its beginning.
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // The launching intent's AutoPlayTrack takes priority over a pending refresh, and
                // both are cleared so each one triggers a single play. For example, AutoPlayTrack
                // 2 plays index 2 and does not start track 0, even if refreshPending was set.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The modes are read again, preferences first, so the indicators still match if the
            // service's playlist was adopted.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives AudioService broadcasts through the LocalBroadcastManager registration made in
     * onStart and removed in onStop, and mirrors them onto the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the service is playing another playlist, its events must not touch this screen,
            // so they are dropped here.
            if (!isPlayingCurrent()) return;

            if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATE");
                intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a State constant; Enum.valueOf throws on
                // null or on an unknown name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped event that arrives later looks the
                        // seek bar up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks a title that shows track text, and leaves the no-track text in
                        // place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button at once and restarts the elapsed time at
                    // 0:00, before any audio has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // state changed
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                // Rows show a per-track playback state, so every state change redraws them.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which
                // updatePlaybackUi takes from the service's duration.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A non-empty text is dropped when the
                // service has stopped and the title already shows track text, which matches the
                // Stopped handling above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR".equals(action)) {
                // Some kind of error occurred
                String msg = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
                // Only a message carried in the extra replaces the title; an error broadcast
                // without one changes nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result actions; both branches leave the
     * screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing for now
            } else if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing for now
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A load or expand result replaces the playlist. A
     * missing saved playlist triggers expansion. An expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced. The service is handed the
                // playlist again only when it exists and holds either no playlist or one equal to
                // the old playlist, so a service playing another screen's list keeps that list.
                boolean resyncService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    resyncService = false;
                }
                // The saved shuffle and repeat choices are carried onto the loaded playlist, so
                // reading it from the file does not undo the user's modes.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio536376_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    // syncServicePlaylist keeps the service's current track index. The resync
                    // below then gives the service the new instance even when that method returned
                    // early.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Same paused-blink rule as in onServiceConnected.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist is not saved, so expand it
                expandPlaylist();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, but with no save, because expandPlaylist already
                // asked the manager to save after expanding. The refresh animation stops even when
                // no playlist came back.
                boolean resyncService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    resyncService = false;
                }
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio536376_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Some kind of error occurred
                String statusName = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS");
                // Only an expand error has a visible effect: it ends the refresh animation that
                // expandPlaylist started. Load and save errors are ignored, and an unknown status
                // name makes valueOf throw.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background color of -1 means there is no swatch color, so the control bar keeps its
     * background. The text color goes to applyTheme, where -1 likewise means taking the color from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * link item gets a space and its uri appended. Without a title only the uri is used. A null
     * item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                // Got a title row
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Subtitles are joined in the order album, artist, year, with ", " between them.
                // For example, "Song" with only the artist "Band" gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Got at least one subtitle row
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // For a remote item the uri is appended after a space, so the text also says where
                // the audio comes from.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // No title row; may have a link
                text = item.uri;
            }
        }
        // The text is wrapped in the listening_to format only when something was found. An empty
        // result stays empty, so callers can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for the ringtone, notification and alarm menu actions, with type 1, 2 or 3. The
     * type doubles as the permission request code, so onRequestPermissionsResult knows which sound
     * to set. The pending fields are stored first because the permission flows finish later and
     * read them back.
     */
    private void setTrackAsType(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the platform advises explaining first. OK requests the
            // permission with the pending type as request code. Cancel, any other button, or
            // dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio536376.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
                return;

            } else {
                // Here the permission is requested with no explanation, as the platform advises on
                // a first request; the answer arrives in onRequestPermissionsResult with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }
        // The permission is already granted, so the menu code is mapped to a sound type: 3 becomes
        // TYPE_ALARM (4), and other codes do nothing.
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the playlist file. The answer arrives as a PLAYLIST_LOADED
     * or a PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.action.LOAD", null, this,
                Audio536376_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
                "Audio536376_playlist.json");
        // maxAgeMillis is the oldest playlist age that is accepted from the disk cache
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only for a non-null uri that differs from the last failed one. A null uri gives false,
     * so onPrepareDialog shows the stream's info without querying.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * The checks run in order, so getFilePath is never called without a service or with a null or
     * empty name. The result says whether the cached file exists on disk at this moment.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called from metadata callbacks that may run off the main thread, so all dialog work is
     * posted to the handler. The task and item markers are cleared first, so a later save no
     * longer records a fetch in progress.
     */
    // The steps of the earlier track info listeners (TagsListener, PlainInfoRunnable), as the
    // inline code takes them.
    void resetTrackState() {
        trackInfoTask = null;
    }

    void prepareTrackDialog() {
        gettingTrackItem = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives the Shoutcast result for a live stream. A null result means the query failed, while
     * ShoutcastMetadata.empty() is passed in when no query was made at all.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata data) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastText;
                    // Listener statistics appear only for real metadata. Without a song title, the
                    // plain item title is used; otherwise the song title follows the item title
                    // after a blank line.
                    if ((data != null) && (data != ShoutcastMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online, and each following figure goes on its
                        // own line through its format string. For example, status 1 with 12
                        // current and 9 unique listeners gives the online line, then a listeners
                        // line showing 12 and 9.
                        shoutcastText = getString(
                                data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += newline + getString(R.string.metadata_current_listeners,
                                data.currentListeners, data.uniqueListeners);
                        shoutcastText += newline + getString(R.string.metadata_peak_listeners, data.peakListeners);
                        shoutcastText += newline + getString(R.string.metadata_max_listeners, data.maxListeners);
                        shoutcastText += newline + getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        shoutcastText = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams carry no tag data, so the artist, album and year fields are emptied,
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose query failed is not queried again.
                    if (data == null) {
                        lastBadHtml = item.uri;
                    }
                }

            });
        }
    }

    /**
     * The shuffle icon is tinted with textColor when shuffle is on and with the dimmer iconTint
     * when it is off. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's instance, then records it
     * in preferences, which getShuffleMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When onServiceConnected made both fields the same object, the first shuffle has
                // already reordered pl. The track check then stops a second shuffle of that
                // object.
                if (playlist != null) {
                    // Shuffle the service's instance unless it already matches this playlist
                    if (!pl.hasSameTracks(playlist)) {
                        pl.shuffle();
                    }
                } else {
                    // Have audioService but no playlist, just shuffle audioService
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the new state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the very next getShuffleMode call sees the new
                // mode.
                editor.commit();
            }
        }
        // The options menu passes null for a silent change, while the toggle button passes a
        // message.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Repeat-one has its own icon. Both repeat modes are tinted with textColor, and repeat off is
     * tinted with iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio536376.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the screen's playlist, then preferences, so all three
     * agree and getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Save the new state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A single Toast is reused, so quick successive messages replace the shown text instead of
     * queueing behind each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has phone service; each
     * failure ends in a long toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type, which must be a TYPE_ constant for getSoundTypeName.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Make sure external storage is available to write the sound to
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio536376.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhoneService()) && (type == TYPE_RINGTONE)) {
                            Toast.makeText(Audio536376.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio536376.this, SetRingtoneService.class);
                            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio536376.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio536376.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio536376.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code. cancelListener
     * covers dismissing the dialog with back or a touch outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while this screen's playlist is the one playing, and exactly one
     * of the two buttons is visible. The views are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrent());
        if (btn_play == null) {
            btn_play = (ImageButton) findViewById(R.id.play);
        }
        if (btn_play != null) {
            if (showPause)
                btn_play.setVisibility(View.GONE);
            else
                btn_play.setVisibility(View.VISIBLE);
        }
        if (btn_pause == null) {
            btn_pause = (ImageButton) findViewById(R.id.pause);
        }
        if (btn_pause != null) {
            if (showPause)
                btn_pause.setVisibility(View.VISIBLE);
            else
                btn_pause.setVisibility(View.GONE);
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no refreshItem, so the request is recorded and
     * replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop nulls it. When no service is playing this playlist, every field resets to the
     * no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int max = 0, pos = 0, duration = 0;
            if ((audioService == null) || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(max);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the title shows the no-track text. playTrackAt nulls
                    // titleView to force this after a track change, and other text, such as an
                    // error message, is kept.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    pos = audioService.getPosition();
                    // A value of -1 from the service means unknown and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling, which progressUpdater continues while the
                    // track plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks only while this playlist
                // is playing, but the time label follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    // Playing, but could be paused
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looked up on first use and cached; onStop clears the title and seek bar caches but not this
     * one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means taking the text color from the toolbar theme. When that theme attribute
     * resolves to 0, the previous textColor stays. iconTint starts as textColor and becomes the
     * theme's secondary color when the theme resolves, and both then tint the control bar's views.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int pt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (pt != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, pt));
            }
        } else {
            textColor = color;
        }
        iconTint = textColor;
        int pt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (pt != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, pt), textColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView img2 = (ImageView) findViewById(R.id.pause);
        if (img2 != null) img2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(textColor);
        TextView tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) tv2.setTextColor(textColor);
        ImageView img4 = (ImageView) findViewById(R.id.prev);
        if (img4 != null) img4.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView img5 = (ImageView) findViewById(R.id.next);
        if (img5 != null) img5.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView img6 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img6 != null) img6.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        ImageView img7 = (ImageView) findViewById(R.id.indicator_repeat);
        if (img7 != null) img7.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        TextView tv3 = (TextView) findViewById(R.id.time_total);
        if (tv3 != null) tv3.setTextColor(textColor);
    }

    /**
     * Each run flips the elapsed-time label between visible and hidden, driven by startBlinking
     * and stopBlinking. Nothing happens until currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * On connect, the cache service is pointed at its current data file and this screen's own
     * cache file is merged into it. On disconnect only the flag and the loader are cleared; the
     * service reference stays.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // Bound to AudioCacheService, get the service instance from the binder
            ServiceBinder b = (ServiceBinder) arg1;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio536376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Release any pending loader
            pendingLoader = null;
        }
    };

    /**
     * Each run shows the service position and, while the service is playing, reschedules itself
     * one second later. It stops on its own at pause or stop, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The blinker toggles this same cached view, so it must be looked up before blinking has any
     * effect.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index moves first, so the service receives the playlist already
     * pointing at the chosen track. The adapter lookup checks that a row exists at that index;
     * without a row or without a service, nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (mAdapter != null) ? (AudioItem) mAdapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            // The play intent names the track index explicitly, and startService starts the
            // service so it keeps running on its own, apart from the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Makes updatePlaybackUi take the title from the new track.
            titleView = null;
            // When not yet bound, the service is bound with the same intent and onServiceConnected
            // updates the UI. bindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4). Any other value,
     * including the menu code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText mirrors the title, so it can be compared with the no-track text and saved with
     * the instance state. It is updated even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a template playlist through the manager's static setter, carrying this screen's
     * path, source, modes and owner class. The manager is then asked to fill it from the four
     * resource arrays and save the result to the playlist file. The reply is a PLAYLIST_EXPANDED
     * or ERROR broadcast, either of which ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio536376_PlaylistManager.class);
        // Save the playlist "template" and the shuffle/repeat modes used to expand it
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio536376/playlist_975565_417767_536376";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio536376_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio536376_track_files);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio536376_track_titles);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536376_track_descriptions);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536376_track_types);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
                "Audio536376_playlist.json");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners, and later
     * calls swap the playlist into it. The scroll position saved by saveListState is restored from
     * the activity's own preferences.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio536376));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(CONFIG_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // A waiting auto-play or refresh starts playback only when the service is stopped, or
            // paused on another playlist, so current playback is never interrupted. autoPlayTrack
            // is cleared even when nothing played. With neither request, the method returns and
            // refreshPending is kept.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Two stores are used. The file named here holds the shuffle and repeat modes, while
     * getPreferences holds the list position, player state and current track.
     */
    private static final String PREFS_NAME = "com.Vellenia.nokiaringthone.jamandulu.AudioActivity";
    private static final String CONFIG_LIST_INDEX = "listIndex";
    private static final String CONFIG_PLAYER_STATE = "playerState";
    private static final String CONFIG_CURRENT_TRACK = "currentTrack";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Preferences win, with OFF as their default; the playlist, the service and finally OFF are
     * consulted only when no preferences object is returned. valueOf throws when a stored name is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList, storing -1 (no such row) as 0. It also
     * stores the player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(CONFIG_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(CONFIG_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CONFIG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist does not match the old field but is the same as the new one,
        // its current track is located in the new list so the index carries over. If it is
        // neither, the service keeps its own list and nothing is handed over. The service's state
        // is copied onto the new playlist before it is set.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebugEnabled();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while its item is the one playing.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. For example, if the service plays "b.mp3" at index 3 and a
                    // reordered list has it at 5, the new index is 5. An index that stays -1
                    // leaves the new list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.equal(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The manager takes the playlist from its static holder, so the playlist is set there before
     * the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.action.SAVE",
                null, this, Audio536376_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
                "Audio536376_playlist.json");
        Audio536376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the time label is known, and forces the label visible so blinking never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central test for whether service events and controls apply to this screen: a service
     * exists and its playlist is the same as this one.
     */
    private boolean isPlayingCurrent() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M), writing system settings needs a user grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having phone service. Only PHONE_TYPE_NONE rules out
     * ringtones, as on devices without cellular voice.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Keeps the request pending and, on OK, opens the system write-settings screen for this app;
     * onActivityResult resumes the request. Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Vellenia.nokiaringthone.jamandulu"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Back from the settings screen: with the grant, the pending request goes through
     * setTrackAsType again, which then handles the storage permission. Without the grant, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setTrackAsType(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is already gone,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control bar. While this playlist is playing, prev and next send the service an
     * action. Otherwise they only move the playlist's own index and redraw the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Play gives the service this playlist and its current index, or 0 without a
                // playlist, and starts the service with the play action.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Shuffle toggles between the two modes, based on the mode stored in preferences.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a press while
            // one song repeats switches to repeating all songs.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the long-press menu for a row, and every entry stores the row position as its item
     * id. An invalid position gets no entries, and the ringtone entry is left out on devices
     * without phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Check for "set as type" menu items
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(CM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the chosen entry's group id, with the row position in the item id. An id of -1
     * is not a row entry and goes to the superclass. Each handled action returns true, as do
     * disabled set-as or share entries, which fall through to the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Only the item is recorded and the progress dialog shown; onPrepareDialog then starts
            // the fetch.
            case CM_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            // Each set-as entry first needs the system write-settings grant. Without it,
            // requestWriteSettingsPermission asks for the grant and resumes the request later.
            case CM_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsType(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case CM_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsType(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case CM_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsType(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Shares the row's now-playing text, or the listening_to string with the app name when
            // the row gives no text. A missing playlist or item shows an error toast instead, and
            // errorId 0 means no error.
            case CM_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    int errorId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(
                                        this,
                                        appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(Audio536376.this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            }

            case CM_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from NotificationIds.nextId().
                        // PendingIntents with equal intents and equal request codes are treated as
                        // one, so this keeps downloads from sharing a play intent.
                        int requestCode = NotificationIds.nextId();
                        // Builds a play intent for AudioService carrying the index, the playlist
                        // id, the manager prefix, the title when there is one, and a PendingIntent
                        // that reloads the playlist file. The play intent is then wrapped in a
                        // PendingIntent and handed to the cache service. Live streams and items
                        // that cannot be downloaded are skipped.
                        String title = selectedItem.title;
                        // Intent that starts playback once the download has finished
                        Intent playIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio536376_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio536376_PlaylistManager.createLoadIntent(this,
                                "Audio536376_playlist.json");
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without the play PendingIntent, no download is started.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent carrying the autoplay flag and the
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT",
                                    service);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Downloads without playing afterwards, either through the bound service or through a
            // DOWNLOAD intent with autoplay off.
            case CM_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadNow(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }

            case CM_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }

            case CM_GROUP_PLAY_1:
            case CM_GROUP_PLAY_2:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; for any other row they do nothing.
            case CM_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case CM_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Rewinding the playing row seeks to 0. For any row, a bound cache service also resets
            // the saved progress under the row's key. Rows are redrawn only when something was
            // reset.
            case CM_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Removes the row's cached file through the bound service, or otherwise through a
            // DELETE intent carrying the item's uri.
            case CM_GROUP_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, and restores dialog and refresh state. It then obtains
     * the playlist: built at once from resources when it cannot expand, or requested from the
     * manager, whose reply reaches the receivers registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio536376_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them.
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (btn_play == null) {
            btn_play = (ImageButton) findViewById(R.id.play);
        }
        if (btn_play != null) {
            btn_play.setOnClickListener(this);
        }
        if (btn_pause == null) {
            btn_pause = (ImageButton) findViewById(R.id.pause);
        }
        if (btn_pause != null) {
            btn_pause.setOnClickListener(this);
        }
        ImageButton btn_prev = (ImageButton) findViewById(R.id.prev);
        if (btn_prev != null) {
            btn_prev.setOnClickListener(this);
        }
        ImageButton btn_next = (ImageButton) findViewById(R.id.next);
        if (btn_next != null) {
            btn_next.setOnClickListener(this);
        }
        ImageButton btn_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn_shuffle != null) {
            btn_shuffle.setOnClickListener(this);
        }
        ImageButton btn_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn_repeat != null) {
            btn_repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved counts as showing info.
            if (gettingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack index from the launching intent plays once the list and the service
            // are ready; -1 means there is none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file, accepting a
        // copy up to 24 hours old, or with a maximum age of 0 while a track info dialog is being
        // restored. A playlist that cannot expand is built from the resource arrays at once.
        if (!Audio536376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio536376_track_types,
                    R.array.Audio536376_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                if (!showingTrackInfo && !showingInfo) {
                    maxAgeMillis = 86400000L; // 24 hours
                } else {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio536376/playlist_975565_417767_536376";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio536376_track_files,
                        R.array.Audio536376_track_titles,
                        R.array.Audio536376_track_descriptions,
                        R.array.Audio536376_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                refreshList();
            }

        } else {
            // The manager is still loading or expanding for an earlier instance. Only a fresh
            // start recomputes the flags, since a restored state already holds them, and the
            // refresh animation restarts while expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio536376_track_types,
                        R.array.Audio536376_track_files);
            }

            if (Audio536376_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, ad);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Their content is filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            }

            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears its markers.
                // With no task running, cancelling has no further effect.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when disabled. The
     * refresh action exists only when needRefreshAction is set, and it replays an animation that
     * was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, ad);
    }

    /**
     * Cancels any running fetch, stops blinking and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        stopBlinking();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items apply silently and, since handled stays false, are also passed on to the
     * superclass. Repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The list position is saved before re-expanding, so refreshList can restore it
            // afterwards.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text comes from the service's prepared track, with a remote item's uri
            // added. Failing that, it comes from the playlist's current item, and finally it falls
            // back to the listening_to string with the app name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) text += " ";
                            text += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(
                            this,
                            appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info, it fills five sections and
     * hides the heading, rule and text of any empty one. For the progress dialog, it starts the
     * fetch whose result later replaces it with the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || (trackInfoView == null)) return;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll position needs to be set AFTER the view is configured
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            }

            case DIALOG_PROGRESS: {
                // There are three sources. A live stream queries its Shoutcast server unless that
                // uri failed before. An asset reads tags through its file descriptor. Anything
                // else reads tags from its uri.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Live stream, try getting metadata from the Shoutcast server
                            gettingTrackItem = item;
                            ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener() {

                                @Override
                                public void onMetadataLoaded(final ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackTagsListener callback =
                                new TrackTagsListener() {

                                    // Runs in the task's callback. The markers are cleared there
                                    // and the dialog work is posted to the handler.
                                    @Override
                                    public void onTagsLoaded(final String title, final String album, final String artist, final String year) {
                                        gettingTrackItem = null;
                                        trackInfoTask = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS);
                                                    // A tag the file lacks falls back to the item's own.
                                                    trackInfoTitle = TextUtils.isEmpty(title) ? item.title : title;
                                                    trackInfoAlbum = TextUtils.isEmpty(album) ? item.album : album;
                                                    trackInfoArtist = TextUtils.isEmpty(artist) ? item.artist : artist;
                                                    trackInfoYear = TextUtils.isEmpty(year) ? item.year : year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }

                                            });
                                        }
                                    }

                                };
                        // The asset path is prefixed with the playlist folder when one is set. For
                        // example, uri "a.mp3" in folder "sounds" opens "sounds/a.mp3".
                        if (item.isAsset()) {
                            // Asset
                            AssetTagsTask task = new AssetTagsTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Failed to get asset file descriptor, show basic metadata
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        } else {
                            // Local file
                            UrlTagsTask task = new UrlTagsTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to get info for, just close the progress dialog
                    if (handler != null) {
                        // With no item to look up, the progress dialog is simply dismissed through
                        // the handler.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }

                        });
                    }
                    return;
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Each time the menu is shown, the checked entries of the shuffle and repeat submenus are set
     * from the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu sm = shuffleModeMenuItem.getSubMenu();
            if (sm != null) {
                MenuItem mi = sm.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        // Check current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu sm = repeatModeMenuItem.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setTrackAsType. A grant runs setTrackAsSound with the
     * matching sound type and the pending index, while a refusal does nothing. The pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user comes back, an expandable playlist is refreshed. EXPANDED status expands it
     * again, and SAVED status reloads the file another instance wrote; any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio536376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist was expanded by another instance, reload it
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the open dialog, so a recreated dialog returns to the
     * same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService once, registers the three receivers once each,
     * and redraws the controls. The null and flag checks let repeated onStart calls skip work that
     * is already done.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to AudioService
            bindRequested = true;
            // The bind intent uses the START action with player type 0.
            Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio536376_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection has completed or is still pending, and resets both flags
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title and seek bar caches are dropped, so the next lookups find the current views.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536376_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * Passes the flavor string "material" to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        String flavor = "material";
        return parentChecker.check(this, flavor);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity must be set before execute. doInBackground reads and updates the activity's
         * playlist and cache service from the background thread. With a service it also starts
         * queued downloads and marks the playing row; without one it only repairs the cached
         * flags.
         */
        Audio536376 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.cacheService != null) {
                // storageReadable decides whether a cached file may be trusted, and
                // storageWritable decides whether queued downloads may start.
                boolean storageReadable = CachePrefs.isUsingCache();
                boolean storageWritable = CachePrefs.isBufferEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without the same playlist no row is current, because matching is done
                    // against AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file is unreadable or gone loses its flag.
                                // A DOWNLOADED entry without the flag gains it when its file
                                // exists, and otherwise returns to NONE. For example, when storage
                                // is not readable, a cached entry has its flag cleared and changed
                                // becomes true.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // Queued rows download now when buffering is allowed. Rows marked
                                // PLAYING or STREAMING that are not the service's current track
                                // become STOPPED.
                                if (storageWritable && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadNow(track.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When the service is neither
                            // playing nor paused, the row is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.DownloadStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.DownloadStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.DownloadStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.DownloadStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Same flag repair as above, without a service. changed is set for
                                // every entry that reaches the end of this block.
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only when the task finished without being cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter mAdapter = activity.recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
