/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, seek, next and previous commands to a
 * bound AudioService by starting it with action intents. State comes back through local
 * broadcasts: AudioServiceReceiver refreshes the player bar, and PlaylistManagerReceiver swaps in
 * playlists that Audio536375_PlaylistManager loaded or expanded and syncs them into the service.
 * Long-press actions set a track as ringtone, notification or alarm sound through
 * SetRingtoneService after write-settings and storage permission steps, share text, open a track
 * info dialog filled by background tag or metadata tasks, or drive AudioCacheService downloads.
 * Shuffle and repeat modes persist in a shared preferences file, and scroll position and player
 * state are saved on pause. Binding and receiver registration happen in onStart and are undone in
 * onStop, so service-dependent fields may be null outside that span.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * Main view for audio files
 */
public class Audio536375 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Toolbar colour from the latest swatch; onToolbarSwatchReady stores it and paints the music
     * controls bar with it, and skips both when the swatch value is -1.
     */
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key each time the base class needs to know.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private static boolean ready = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across restarts, and updateControls and the receivers compare it with the no_track string to
     * decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy. Uses check it
     * for null first, since commands can arrive before binding finishes.
     */
    private AudioService audioService = null;
    /**
     * Set and cleared by cacheConnection; cacheService is the bound download cache and stays null
     * until that connection fires, so context actions fall back to service intents while it is
     * null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Background cache reconcile task; onStop cancels it and drops the reference so its results
     * are not applied after the screen stops.
     */
    private TrackCacheSyncTask syncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null when the menu is not built or the refresh
     * item was removed; the refresh animation helpers act on it only when present.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made while refreshItem did not exist yet;
     * onCreateOptionsMenu applies it once the item is found. Saved in the instance state bundle.
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist can be expanded, which keeps the refresh action in the options menu;
     * when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is on screen or about to be; onPrepareDialog fills that
     * dialog only while this is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Whether the playlist is produced by the playlist manager (loaded, expanded and saved to
     * PLAYLIST_FILE) rather than built directly in onCreate; onRestart and onStop act only when it
     * is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 be played once the playlist and service are both ready; the service
     * connection and refreshAdapter consume it and reset it.
     */
    private boolean playFirstOnLoad;
    private AudioCacheApi pendingLoader;

    /**
     * File the playlist manager saves the playlist to and loads it from; the same name goes into
     * the save, load and expand intents and into the reload intent given to the audio service.
     */
    private static final String PLAYLIST_FILE = "Audio536375_playlist.json";
    /**
     * Keys in this activity's own getPreferences store, written by savePlaybackState: player state
     * name, current track index and the first fully visible list row, which refreshAdapter reads
     * back to restore scrolling.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Name of the shared preferences file read by getPrefs; it holds the shuffle and repeat mode
     * names under the two keys below, apart from the per-activity store used for scroll and track
     * state.
     */
    private static final String APP_PREFS = "com.Vellenia.nokiaringthone.jamandulu.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled before showDialog(TRACK_INFO_ID), written
     * to the saved state bundle and read back in onCreate, so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog. Non-null means a fetch is wanted
     * or running; it is saved with the instance state so the fetch can start again after a
     * restart, and cleared when results arrive or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running tag or metadata task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    BackgroundTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch came back null. It is written inside a
     * runnable posted to the UI thread and read by isNewBadHtml; a request for the same URI then
     * shows the dialog without fetching again.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Managed dialog ids for showDialog. TRACK_INFO_ID shows track details;
     * TRACK_INFO_PROGRESS_ID is the progress dialog shown while those details are fetched.
     */
    static final int TRACK_INFO_ID = 2;
    static final int TRACK_INFO_PROGRESS_ID = 3;
    // Activity type used to build the analytics event key
    private static final String EVENT_KEY_AUDIO = "Audio";
    /**
     * Resource id of the app label used in share text; -1 means it has not been looked up yet, and
     * onCreate fills it once.
     */
    int appLabelId = -1;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;
    /**
     * These three codes pick the sound type (ringtone, notification, alarm). Each is passed
     * unchanged as the storage permission request code, so onRequestPermissionsResult can tell the
     * type from the code alone.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_ALARM = 3;
    /**
     * Request code and track position stored while permission dialogs are pending.
     * pendingRingtoneType receives the position argument of requestAndSetRingtone and
     * requestWriteSettings, not a ringtone type. Both return to -1 when the flow ends, is refused
     * or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for highlighted and dimmed controls; applyThemeColors overwrites both from the theme
     * or accent, and the shuffle and repeat icons use them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceStarting is set when
     * bindService is called and stops a second bind before the connection arrives. onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the long-press actions; onCreateContextMenu adds, and onContextItemSelected runs, an
     * action only when its flag is true. shareMenuShown controls the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility to apply on the next blink tick; flipped each time the blinker runs.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from background task
     * callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshAdapter handles it first, with a playlist and a service at
     * hand, resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. On connect it reconciles this screen's playlist with
     * the service's before honouring any autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself; the checks below cover
            // the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A paused service shows as a blinking current time, but only when it is playing this
            // screen's playlist.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                // The service is paused, so blink the current time
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service has no tracks, so it takes this playlist with playback
            // starting fresh; the service holds the same playlist, so this screen adopts the
            // service's copy, with its current index and state, and shows it in the adapter;
            // otherwise the service keeps its own playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over playFirstOnLoad; both
                // flags are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Icons are redrawn from the stored modes now that the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. On connect it selects the cache file and merges
     * in this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio536375_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending cache loader is dropped with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible, giving the blink shown
     * while playback is paused; stopBlink stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying
     * is true, so the loop ends by itself when playback pauses or stops, and updateControls starts
     * it again. It also stops when the service or progress bar is gone, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means the service has none, and the time label shows 0:00.
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                progressBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }

        }
    };

    /**
     * Row taps play the tapped track. Negative positions, such as a row no longer in the adapter,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * names the action, which onContextItemSelected decodes; the header is the track title, or a
     * generic title when the row has no item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog and is offered only for a real item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are offered only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the items built by onCreateContextMenu: the item id is the row position and the
     * group id selects the action. For example, choosing share on the fourth row arrives with
     * group 4 and id 3. An id of -1 is not a row and goes to the superclass. Each handled group
     * returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Pause, only when this row is the current track of the playlist the service is
            // playing; otherwise it does nothing.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (playingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio536375.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

            // Stop, under the same rule as pause.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (playingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    Audio536375.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

            // Restart: for the current track the service seeks to 0 and the cached progress is
            // reset; for any other row only the cached progress is reset, which needs the cache
            // service. The list is then redrawn.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingPlaylist = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        boolean updateUi = false;
                        if (playingPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            updateUi = true;

                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                return true;

            // Ringtone: with write-settings access, go on to the storage permission step; without
            // it, ask for access first. The notification and alarm cases below follow the same
            // path with their own codes.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE, position);
                    }
                    return true;
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION, position);
                    }
                    return true;
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(REQUEST_PERMISSION_WRITE_SETTINGS_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_WRITE_SETTINGS_ALARM, position);
                    }
                    return true;
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    // intent stays null when no share text can be built, and errorId then names
                    // the reason shown in a toast. With an item, empty text falls back to a line
                    // naming the app.
                    Intent intent = null;
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            String nowPlayingText = buildNowPlayingText(selection);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }

                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorId != 0){
                        Toast.makeText(Audio536375.this, errorId, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return true;

            // Track info: the item is stored and the progress dialog shown; onPrepareDialog for
            // that dialog starts the fetch from pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(TRACK_INFO_PROGRESS_ID);
                    }
                }
                return true;

            // Download then play: only downloadable items that are not live streams qualify. A
            // PLAY intent for the audio service, carrying the track index, playlist id, manager
            // prefix, title and a reload intent for the saved playlist, is wrapped in a
            // PendingIntent and passed on with the URI.
            case 11:
                if (playlist == null) {
                    return true;
                }

                AudioItem selection = playlist.getItem(position);
                if (selection == null) {
                    return true;
                }

                boolean isPodcast = selection.isDownloadable();
                boolean isLive = selection.type.isLiveStream();
                if (!isPodcast || isLive) {
                    return true;
                }

                Intent intent;
                // A fresh request code per PendingIntent keeps it from matching an earlier one for
                // the same service, whose extras would otherwise be reused since flags are 0.
                int requestCode = NotificationIds.nextId();
                Playlist currentPlaylist = playlist;
                String title = selection.title;
                intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", position);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio536375_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TITLE", title);
                }
                // The load intent lets the audio service read the saved playlist file itself; it
                // gets its own request code for the same reason.
                Intent loadIntent = Audio536375_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
                // URI and the autoplay PendingIntent starts the service.
                if (cacheService != null) {
                    cacheService.download(selection.uri, false, true, autoPlayIntent);
                } else {
                    intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", selection.uri);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", true);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            // Delete the cached file for this row, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist == null) {
                    return true;
                }

                AudioItem deleteSelection = playlist.getItem(position);
                if (deleteSelection != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(deleteSelection.uri);

                    } else {
                        intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", deleteSelection.uri);
                        startService(intent);
                    }
                }
                return true;

            // Download only, under the same downloadable and non-live rules as download-then-play,
            // with autoplay off.
            case 12:
                if (playlist == null) {
                    return true;
                }

                AudioItem downloadSelection = playlist.getItem(position);
                if (downloadSelection == null) {
                    return true;
                }

                isPodcast = downloadSelection.isDownloadable();
                isLive = downloadSelection.type.isLiveStream();
                if (!isPodcast || isLive) {
                    return true;
                }

                if (cacheService != null) {
                    cacheService.downloadNow(downloadSelection.uri);

                } else {
                    intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", downloadSelection.uri);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel needs the bound cache service; there is no intent fallback, so nothing
            // happens without it.
            case 13:
                if (playlist == null) {
                    return true;
                }

                if (cacheService == null) {
                    return true;
                }

                AudioItem cancelSelection = playlist.getItem(position);
                if (cancelSelection != null) {
                    cacheService.cancelDownload(cancelSelection.uri);
                }
                return true;

            // Both groups play the row like a tap.
            case 14:
            case 15:
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls and the list, restores saved state, then chooses where the playlist comes
     * from: if the manager is already loading, this screen waits for its broadcast; if the
     * playlist is expandable, a saved copy is requested; otherwise it is built right here from
     * resource arrays. Binding to the audio service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio536375_activity_title);

        // Set button click handlers
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its layout file, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = null;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        /* Get track table */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is looked up once and kept.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True when track info was shown or being fetched before the restart
        boolean trackInfoRequested = false;
        // Keys here must match those written in onSaveInstanceState. A saved pendingItem counts as
        // a track info request too, because a fetch was still running when the state was saved.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh spinner and refresh action state come back so the options menu can be
            // rebuilt as it was.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // A load is already running in the manager, so none is started here; its broadcast will
        // deliver the playlist. Expandability is computed only on a fresh start, because a restart
        // restored it from the bundle.
        if (Audio536375_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio536375_track_types, R.array.Audio536375_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While the manager is expanding, the refresh item should show progress;
            // stopRefreshAnimation records that until the menu exists.
            if (Audio536375_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio536375_track_types, R.array.Audio536375_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age for the saved file: 86400000 ms is 24 × 60 × 60 × 1000, one day. When
                // track info was showing or being fetched before the restart, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built from the four parallel resource arrays, using
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio536375/playlist_975565_417767_536375";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                            R.array.Audio536375_track_files,
                            R.array.Audio536375_track_titles,
                            R.array.Audio536375_track_descriptions,
                            R.array.Audio536375_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }

        // Volume goes with audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad placed in its layout slot; onDelayedAdLoad repeats this call.
        AdManager.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is read once here; it stays -1 if there is no default display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields; OK and cancel both clear
     * showingTrackInfo so it is not shown again after a restart.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_ID:
                /*
                 * Inflate the contents of the track info view
                 * from the layout
                 */
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case TRACK_INFO_PROGRESS_ID:
                // Progress dialog displayed while the track info is being fetched.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets its item;
                // removeDialog makes the next showDialog build a new dialog. Nothing happens if no
                // task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions by their
     * flags. The refresh item is kept in refreshItem so the spinner helpers can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is applied now that the item is known.
            if (refreshSpinning) {
                stopRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the content ad again once the delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and stops the blink before teardown, so no task callback or
     * blink tick works on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        stopBlink();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs toolbar actions. handled decides whether the superclass also sees the item: the shuffle
     * items set the mode but still pass through, and repeat items pass through only when there is
     * no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, Audio536375.this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // Share text priority: the title the prepared service reports, skipping the
                // no_track placeholder, plus the URL for remote items; otherwise the playlist's
                // current item; otherwise a line naming the app.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += url;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem selection = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(selection);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
            }
            break;

            // Playback state is saved before a fresh expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio536375.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills a dialog just before it shows. For track info, each section (artist, album, year,
     * stream statistics, description) is shown with its heading and divider only when its text is
     * non-empty, and hidden otherwise. For the progress dialog, this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_ID:
                // Skipped when the dialog is not meant to be showing or its view has not been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the text is laid out; a recreated
                        // dialog returns to the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_ID:
                final AudioItem item = pendingItem;
                // No item to fetch, as when state came back without one: the dialog is removed on
                // a later turn of the message loop rather than while it is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_ID);
                            }
                        });
                    }
                    break;
                }
                // Live streams get stream metadata instead of tags. A URI that failed last time
                // (lastBadHtml) skips the network and shows the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (!isNewBadHtml(item.uri)) {
                        ShoutcastMetadata filterScMetadata = ShoutcastMetadata.empty();
                        showTrackInfo(item, filterScMetadata);
                        break;
                    }
                    pendingItem = item;
                    ShoutcastMetadataTask.Listener callback = new ShoutcastMetadataTask.Listener() {
                        public void onMetadataLoaded(ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // The metadata listener calls showTrackInfo, which moves the dialog work onto
                    // the UI thread.
                    ShoutcastMetadataTask icyTask = new ShoutcastMetadataTask(callback);
                    pendingTask = icyTask;
                    icyTask.execute(item.uri);
                    break;
                }

                pendingItem = item;

                // Receives tags from either task. It clears the pending fields at once, then posts
                // the dialog swap to the UI thread, since the tasks may call back from elsewhere.
                TrackTagsListener callback = new TrackTagsListener() {
                    public void onTagsLoaded(final String title, final String album, final String artist, final String year) {
                        pendingTask = null;
                        pendingItem = null;

                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_ID);

                                // Without a title tag the playlist title is shown.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                // Tag results carry no stream statistics, so that section is
                                // blanked and the scroll offset starts at the top.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_ID);
                            }
                        });
                    }
                };

                // Assets are read through a file descriptor by AssetTagsTask; other items are
                // fetched by URI through UrlTagsTask.
                if (item.isAsset()) {
                    AssetTagsTask assetTask = new AssetTagsTask(callback);
                    pendingTask = assetTask;
                    try {
                        String trackFile = item.uri;
                        {
                            String trackParentName = playlist != null ? playlist.folder : null;
                            // Asset tracks live inside the playlist folder, if there is one.
                            if (trackParentName != null && !"".equals(trackParentName)) {
                                // Example: folder "music" and item "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the item path as is.
                                trackFile = trackParentName + '/' + trackFile;
                            }
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor; the catch then clears the pending fields and removes the
                        // progress dialog.
                        AssetFileDescriptor fd = getAssets().openFd(trackFile);
                        assetTask.execute(fd);

                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_ID);
                                }
                            });
                        }
                    }

                } else {
                    UrlTagsTask fileTask = new UrlTagsTask(callback);
                    pendingTask = fileTask;
                    fileTask.execute(item.uri);
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem currentItem = submenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }

        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentItem = submenu.findItem(menuId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage permission request. The request code says which sound type was asked
     * for, and pendingRingtoneType holds the row position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE: {
                if (grantResults.length > 0) {
                    boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (permissionGranted) {
                        setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION: {
                if (grantResults.length > 0) {
                    boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (permissionGranted) {
                        setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_SETTINGS_ALARM: {
                if (grantResults.length > 0) {
                    boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (permissionGranted) {
                        setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every answer, granted or not, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED triggers another expansion, SAVED reloads the saved file if it is no older
     * than a day. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio536375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is handing over a non-configuration instance, as during a
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, starts binding to the playback service and registers the three local
     * receivers. Each receiver is registered only when its field is null, and onStop unregisters
     * and nulls them, so each is registered once per start.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to audio playback service so we can
         * send commands and receive notifications.
         */
        if (!serviceBound) {
            // serviceStarting stops a second bind while the first is still waiting for
            // onServiceConnected.
            if (!serviceStarting) {
                serviceStarting = true;
                // The START action rides on the bind intent; bindService with BIND_AUTO_CREATE
                // creates the service if needed, but does not deliver the intent to
                // onStartCommand.
                Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
                    "com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null, and the controls show the
        // no-track state.
        updateControls();

    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds and unregisters. Cached views are dropped so updateControls looks them
     * up again, and the refresh item's action view is cleared.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (playlistExpandable && (!Audio536375_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        /*
         * Unbind from audio service.
         */
        if (serviceBound || serviceStarting) {
            // Unbinding is needed even when only serviceStarting is set, because bindService was
            // already called.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Un-register for broadcasts.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        startRefreshAnimation();

    }

    /**
     * Applies a toolbar swatch: -1 means no toolbar colour and leaves the controls background as
     * is; the accent goes to applyThemeColors in every case, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int accent) {
        if (toolbar != -1) {
            toolbarColor = toolbar;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout the base class installs when it sets up the screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536375_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is checked with the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, updates the icon,
     * stores the mode name in the file getShuffleMode reads, and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its tracks differ from this screen's
                // playlist, which was already shuffled above.
                boolean matches = playlist != null && servicePlaylist.hasSameTracks(playlist);
                if (!matches) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(PLAYLIST_MODE_PREF, modeName);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode for the repeat mode, but the service is told directly instead of its
     * playlist being edited.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(REPEAT_MODE_PREF, modeName);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources. A skeleton playlist with
     * path, modes and owner class goes over through a static setter, and the intent carries the
     * four resource array ids, the save file name and a save-after-expanding flag. The result
     * arrives as a PLAYLIST_EXPANDED broadcast, and stopRefreshAnimation shows progress in the
     * refresh item or records the request.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio536375_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio536375/playlist_975565_417767_536375";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio536375_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio536375_track_files);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio536375_track_titles);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536375_track_descriptions);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536375_track_types);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        stopRefreshAnimation();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started, so
     * the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.action.SAVE",
                null, this, Audio536375_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio536375_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests the saved playlist; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. duration is the max age in milliseconds.
     */
    private void loadPlaylist(long duration) {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.action.LOAD",
                null, this, Audio536375_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * after that. It then scrolls to the row saved by savePlaybackState and, with a bound service,
     * handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio536375));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollToIndex = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay starts only if the service is stopped, or paused on another
                    // playlist. Example: paused on this same playlist, the request is dropped and
                    // the paused track is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        // If we don't already have a matching loaded playlist, load this one and autoplay.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else if (playFirstOnLoad) {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        // If we don't already have a matching loaded playlist, play the first item.
                        playTrack(0);
                    }
                }
                // Cleared only when the service is bound; otherwise onServiceConnected still sees
                // it.
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Makes position current, hands this playlist to the service with playback starting fresh, and
     * sends PLAY with TRACK_INDEX. Nothing is sent if the adapter has no item there or the service
     * is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so position must be an adapter index.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);

                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, Audio536375.this,
                                audioService.getClass());
                serviceIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Clearing the cached title view makes updateControls rewrite the title for the
                // new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    // Not bound: the play intent is also used to bind, and the connection callback
                    // will update the controls.
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Refreshes the player bar. When the service is playing this playlist, the seek bar is enabled
     * with its max set to the track duration, title and times come from the service and, while
     * playing, the progress poll starts. Otherwise the bar resets to the no-track state and the
     * blink stops. The seek bar is looked up on each call, since onStop drops it.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is not cached or the status is
                    // empty or the placeholder, so now-playing text from broadcasts is kept.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));

                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }

                    /*
                     * Only changes coming from the user make the
                     * service jump to the new position.
                     */
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean jump) {
                        // jump is the fromUser flag of onProgressChanged; the service is told to
                        // seek only when this playlist is playing, though the time label follows
                        // the drag either way.
                        if (jump) {
                            // This is a change from the user, so tell the service to jump.
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the time text
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                });

                // The service's isPlaying picks play or pause; updatePlayButtons also requires
                // this playlist to be the one playing.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the control bar. Play sends the current index; prev and next go to the service when
     * it plays this playlist, and otherwise only move this playlist's current index and redraw the
     * list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", position);
                serviceIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent =
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            int messageId = 0;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                messageId = R.string.audio_shuffle_is_on;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                messageId = R.string.audio_shuffle_is_off;
            }
            setShuffleMode(mode, getString(messageId));

        } else if (id == R.id.indicator_repeat) {
            int messageId = 0;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    messageId = R.string.repeating_current_song;
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(messageId));
                }
                break;
                case ONE_TRACK: {
                    messageId = R.string.repeating_all_songs;
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(messageId));
                }
                break;
                case ALL_TRACKS: {
                    messageId = R.string.repeat_is_off;
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(messageId));
                }
                break;
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when the layout manager returns -1 because none is
     * fully visible) and, with a playlist, its player state name and current index in this
     * activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int scrollToPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollToPosition == -1) {
            scrollToPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putInt(LIST_INDEX_PREF, scrollToPosition);
        if (playlist != null) {
            editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Shows pause while playing and play otherwise. A playing flag counts only if the service
     * holds this playlist, so another playlist's playback shows the play button here.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored in statusText even if the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. In ALL_TRACKS the primary-colour filter is at once
     * replaced by the active tint, so the plain repeat drawable ends up in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int controlColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(controlColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone radio when the type is ringtone; each failure shows a toast naming the sound type. On
     * success SetRingtoneService gets the item, the playlist folder and the type. type must be one
     * of the three RingtoneManager types, since getTypeLabel throws for others.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String unableText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String unableText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                    Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
                    return;
                }

                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Receives SetRingtoneService results; the success and error broadcasts are both accepted and
     * change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing

            } else if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Playback broadcasts, ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * This gets called when the AudioService sends a
         * broadcast message to the activity such as when
         * the audio state changes like playing to paused.
         * When this happens, the activity UI is refreshed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATE");
                intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of an AudioService.State constant;
                // valueOf throws for anything else, including a missing extra.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Stopped: progress and time reset, the play button shows, and a real title is
                    // blanked while the placeholder is kept.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: the new title shows and the pause button appears before audio
                    // starts; progress resets.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused: the play button shows and the current time starts blinking.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Each state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to SEEK_POSITION, 0 when the extra is missing.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }

            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped and a real title
                // shows, non-empty text blanks the title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);

            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is given.
                String errorMessage = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Puts the refresh_progress layout into the refresh item as its action view and clears the
     * pending flag. Without the item it sets refreshSpinning, so onCreateOptionsMenu applies the
     * view later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the refresh item's action view and clears any pending spinner request.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Stops blinking and leaves the time visible; skipped when the label was never found.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist isSameAs this screen's. The controls,
     * play buttons and all AudioServiceReceiver updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The stored name defaults to OFF, so with preferences available the result comes from that
     * name, and valueOf throws if the stored text is not a RepeatMode name. The later fallbacks
     * run only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }

        }

        return mode;
    }

    /**
     * Example: title "Intro", album "Live" and artist "Band" give "Intro (Live, Band)", and a
     * remote item adds a space and its URI. With no title, only the URI is used. The result is
     * wrapped in the listening_to string, or empty when there is nothing to say.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when album, artist or year is present; year alone gives
                // "Intro (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear){
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;

            } else {
                // With no title and an empty or null URI the text stays empty, and the method
                // returns "" instead of a listening_to line.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return mode;
    }

    /**
     * Shared preferences file for shuffle and repeat modes, separate from this activity's
     * getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Background pass that lines up cache records with files on disk and with the service for each
     * playlist item, returning whether any record changed. activity must be assigned before
     * execute, since doInBackground reads it first. With the service bound it also starts queued
     * downloads and corrects playing and streaming statuses; without it only the file checks run.
     * The loops stop early once the task is cancelled.
     */
    final class TrackCacheSyncTask extends AsyncTask {

        Audio536375 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }

            boolean syncAudioCache = CachePrefs.isUsingCache();
            boolean queueAudioDownloads = CachePrefs.isBufferEnabled();
            boolean wasChanged = false;

            if (activity.audioService != null) {
                boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, each item is compared with
                // AudioItem.empty() rather than the service's current item.
                AudioItem currentTrack = (playingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String cacheKey = item.uri;
                    boolean isCurrentTrack = item.matches(currentTrack);
                    if (activity.cacheService.containsItem(cacheKey)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                        // Items marked as kept in cache lose the flag when cache syncing is off or
                        // their file is missing.
                        boolean isKeepCachedItem = cacheItem.cached;
                        if (isKeepCachedItem) {
                            boolean fileMissing = !(syncAudioCache &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (fileMissing) {
                                // For some reason we don't have the file
                                activity.cacheService.setItemFlag(cacheKey, false);
                                wasChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                            boolean fileDownloaded = (syncAudioCache &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (fileDownloaded) {
                                activity.cacheService.setItemFlag(cacheKey, true);

                            } else {
                                // For some reason we don't have the file
                                activity.cacheService.setItemStatus(cacheKey, CacheItem.DownloadStatus.NONE);
                            }
                            wasChanged = true;
                        }

                        CacheItem.DownloadStatus downloadStatus = cacheItem.status;
                        // With buffering on, QUEUED items that are downloadable and not live start
                        // downloading now. Records left at PLAYING or STREAMING that are not the
                        // service's current track become STOPPED.
                        if (queueAudioDownloads && downloadStatus == CacheItem.DownloadStatus.QUEUED) {
                            // Track is queued for download, so start downloading it
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadNow(item.uri);
                            }
                        } else if (((downloadStatus == CacheItem.DownloadStatus.PLAYING) ||
                                (downloadStatus == CacheItem.DownloadStatus.STREAMING)) &&
                                (!playingPlaylist || !isCurrentTrack)) {
                            // Track is not actually playing, so set status to stopped
                            activity.cacheService.setItemStatus(cacheKey, CacheItem.DownloadStatus.STOPPED);
                            wasChanged = true;
                        }
                    }
                    // The service's current track gets STREAMING or PLAYING while it plays and
                    // PAUSED while paused; other states leave its status as is.
                    if (playingPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(cacheKey, CacheItem.DownloadStatus.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(cacheKey, CacheItem.DownloadStatus.PLAYING);
                            }
                            wasChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(cacheKey, CacheItem.DownloadStatus.PAUSED);
                            wasChanged = true;
                        }
                    }

                }
            } else {
                // No service: only the two file checks run.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String cacheKey = item.uri;
                    if (activity.cacheService.containsItem(cacheKey)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                        boolean isKeepCachedItem = cacheItem.cached;
                        if (isKeepCachedItem) {
                            boolean fileMissing = !(syncAudioCache &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (fileMissing) {
                                // For some reason we don't have the file
                                activity.cacheService.setItemFlag(cacheKey, false);
                                wasChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                            boolean fileDownloaded = (syncAudioCache &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (fileDownloaded) {
                                activity.cacheService.setItemFlag(cacheKey, true);

                            } else {
                                // For some reason we don't have the file
                                activity.cacheService.setItemStatus(cacheKey, CacheItem.DownloadStatus.NONE);
                            }
                            wasChanged = true;
                        }
                    }
                }
            }

            return wasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         * doInBackground returns a Boolean on each path, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean wasChanged = (Boolean) taskResult;

            if (isCancelled() || (!wasChanged)) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Accepts broadcasts and does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both replace this screen's playlist
     * with the manager's static copy, apply the stored modes, sync it to the service and redraw;
     * LOADED also saves it and refreshes the controls. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This gets called when the Playlist Manager sends a broadcast
         * message to the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; it is also true when the service has no playlist.
                boolean serviceUpToDate = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio536375_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // The stored modes replace whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved right after loading, through the manager's SAVE action.
                    savePlaylist();

                    if (serviceUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        // The service is paused, so blink the current time
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED without the save, since expandPlaylist already asked the
                // manager to save after expanding; the refresh spinner is then cleared.
                boolean serviceUpToDate = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio536375_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                startRefreshAnimation();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING gets a reaction, clearing the spinner. When present, the
                // STATUS extra must be a PlaylistStatus name for valueOf.
                String statusName = intent.getStringExtra(
                        "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Compares the service playlist with the playlist field, which both callers set to
                // newPlaylist just before calling.
                boolean sameAsExisting = servicePlaylist.matches(playlist);
                if (!sameAsExisting) {
                    // Not a match and not the same playlist at all: the service keeps its own and
                    // nothing is handed over.
                    boolean samePlaylist = servicePlaylist.isSameAs(newPlaylist);
                    if (!samePlaylist) {
                        return;
                    }
                    // AudioItem could be the same track but in a different playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    boolean sameTrack =
                            (trackIndex != -1) &&
                                    (AudioItem.equal(servicePlaylist.getItem(trackIndex),
                                            audioService.getCurrentItem()));
                    if (!sameTrack) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, matched, or held the same playlist;
            // playback resets to start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Second step of setting a sound: external storage write permission, with position kept in
     * pendingRingtoneType. When the permission is missing, a rationale dialog or the system prompt
     * follows and the answer arrives in onRequestPermissionsResult under requestCode. When it is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestAndSetRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onButtonClick =
                        new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission to write to external storage.
                                        ActivityCompat.requestPermissions(Audio536375.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                showConfirmDialog(message, onButtonClick, onCancel);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // requestCode picks the RingtoneManager type; any other code sets nothing.
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE:
                    // Permission already granted
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION:
                    // Permission already granted
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_WRITE_SETTINGS_ALARM:
                    // Permission already granted
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * From Build.VERSION_CODES.M on, writing system settings needs the user's approval, checked
     * with Settings.System.canWrite; earlier releases return true.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsGranted = Settings.System.canWrite(this);
        } else {
            writeSettingsGranted = true;
        }
        return writeSettingsGranted;
    }

    /**
     * Return from the system write-settings screen. If access is now allowed and a request is
     * pending, the flow continues to the storage permission step with the stored code and
     * position; otherwise the pending request is dropped. Other request codes go only to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GRANT_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        requestAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    // We give up, permission not granted;
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when system settings cannot be written: stores the request, then asks for
     * confirmation. OK opens the system page for this app's write-settings access, whose result
     * returns to onActivityResult; cancel or dismissal clears the stored request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onButtonClick =
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user if they want to give the app
                                // permission to write to settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Vellenia.nokiaringthone.jamandulu"));
                                startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(message, onButtonClick, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // The steps of the earlier track info listeners (TagsListener, PlainInfoRunnable), as the
    // inline code takes them.
    void resetTrackState() {
        pendingTask = null;
    }

    void prepareTrackDialog() {
        pendingItem = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows stream metadata in the track info dialog; pending fields clear at once and the rest is
     * posted to the UI thread. Null metadata, or the very object ShoutcastMetadata.empty()
     * returns, gives the plain item title and no statistics. Otherwise a song title is appended
     * after a blank line, so "Radio" and "Song" become "Radio", two line breaks, "Song", and five
     * lines of status, listeners, peak, maximum and bitrate follow. Null metadata also records the
     * URI in lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);

                    final String shoutcast;
                    if (metadata == null || (metadata == ShoutcastMetadata.empty())) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        String title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + metadata.getSongTitle();
                        }

                        trackInfoTitle = title;

                        shoutcast = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);

                    if (metadata == null) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URI different from the last failed one; a null URI gives false, so the
     * dialog is shown without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtmlError = ((url != null) && (!url.equals(lastBadHtml)));
        return newHtmlError;
    }

    /**
     * Readable name for a RingtoneManager type; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
     * one; PHONE_TYPE_NONE, as on devices without a cellular radio, counts as not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Lower-cases EVENT_KEY_AUDIO and appends a suffix, giving "audio_event".
     */
    private static String getEventKey() {
        return EVENT_KEY_AUDIO.toLowerCase() + "_event";
    }

    /**
     * Picks the two control tints and paints the controls. With accent -1 the active colour is the
     * toolbar theme's text colour, or stays as before when no toolbar theme resolves; any other
     * accent is used as is. The inactive colour is the theme's secondary colour derived from the
     * active one, or equals the active colour without a theme. Play, pause, prev, next and the
     * time and title texts get the active tint, while shuffle and repeat start dimmed.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = accent;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

}
