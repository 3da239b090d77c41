/*
 * Shows a list of audio tracks with a seek bar and play, pause, previous, next, shuffle and repeat
 * controls. Playback runs in AudioService, which the activity binds to and drives with
 * start-service intents; local broadcasts from that service keep the controls current. The
 * playlist is built straight from resource arrays, or loaded and expanded by
 * Audio536373_PlaylistManager, which hands it over through a static field and a broadcast. Each
 * broadcast replaces the playlist field and passes it to the service. Long-pressing a track can
 * set it as a ringtone, notification or alarm sound after permission checks, share it, cache it,
 * or show its tags or stream metadata in a dialog. Shuffle and repeat modes live in shared
 * preferences; the receivers and the service binding are set up in onStart and released in onStop.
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
 * Sample activity for an Audio app, containing a list of audio files to play.
 */
public class Audio536373 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ================================================================================
    // Constants
    // ================================================================================

    final static int
        NO_TRACK = -1,
        RINGTONE_TYPE = 1,
        NOTIFICATION_TYPE = 2,
        ALARM_TYPE = 3,
        SHARE_TYPE = 4,
        SET_TRACK_INFO_TYPE = 6,
        CACHE_TYPE = 11,
        DOWNLOAD_TYPE = 12,
        CANCEL_DOWNLOAD_TYPE = 13,
        PLAY_TYPE = 14,
        PLAY_IMMEDIATELY_TYPE = 15,
        // used during playback
        PAUSE_TYPE = 16,
        STOP_TYPE = 17,
        RESTART_TYPE = 18,
        DELETE_CACHED_FILE_TYPE = 19,

        METADATA_DIALOG_ID = 2,
        DOWNLOADING_INFO_DIALOG_ID = 3;

    // Activity request codes
    private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

    // ================================================================================
    // Member variables
    // ================================================================================

    // model

    private AudioCacheApi playbackController;

    // user preferences

    int appLabelId = -1;

    // views

    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle and set to null in onStop and playTrack, so the next title
     * update finds the view again.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreate and used without a null check by several handlers that call getAdapter,
     * so it must exist in the audio_main layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found again on every updateControls call and set to null in onStop; the progress updater and
     * the receivers check it for null first.
     */
    private SeekBar seekBar;

    // menus

    private MenuItem refreshMenuItem;

    // state

    private boolean autoPlayPending; // true if we should play the track at position 0
    /**
     * Filled from the "AutoPlayTrack" intent extra in onCreate; refreshAdapter or
     * onServiceConnected plays it once a playlist and the service are both present, then sets it
     * back to -1 so it runs only once.
     */
    private int autoPlayTrackIndex = NO_TRACK; // index of the track to autoplay, or NO_TRACK
    private String statusText;
    /**
     * Position of the track chosen for a ringtone, notification or alarm sound, kept while the
     * user passes through the write-settings screen and the storage permission prompt; -1 means
     * nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Type constant (RINGTONE_TYPE, NOTIFICATION_TYPE or ALARM_TYPE) of the pending sound request,
     * also used as the runtime permission request code; every cancel, deny or finish path resets
     * it and pendingItemIndex to -1 together.
     */
    private int pendingPermissionRequest = -1;

    // track info

    volatile String lastBadHtml;
    /**
     * Track whose tags are being fetched while the progress dialog shows; it is saved as a
     * Parcelable under "GettingTrackInfo", so a recreated activity restarts the fetch when the
     * dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running tag or stream-metadata task; the progress dialog's cancel listener and onDestroy
     * cancel it, and the result listeners set it back to null.
     */
    BackgroundTask metadataTask;
    /**
     * Inflated in onCreateDialog for METADATA_DIALOG_ID; onPrepareDialog fills it from the
     * trackInfo fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These text fields feed the metadata dialog and go through the instance bundle, so the same
     * text shows again after recreation; a null or empty field hides its heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the metadata dialog, captured in onSaveInstanceState and applied again in
     * onPrepareDialog; each new track info starts it at 0.
     */
    int trackInfoScrollY;
    /**
     * True while the metadata dialog is up; its OK and cancel listeners clear it. When it is true
     * at creation, the playlist load uses a maximum age of 0.
     */
    boolean showingTrackInfo;

    // services

    private AudioService audioService;
    /**
     * Only cacheServiceConnection assigns it; most cache actions check it for null and, when it is
     * null, start AudioCacheService with an intent that carries the track uri.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. onStop unbinds when either this flag or
     * serviceBound is set, and onStart uses both flags so only one bind is requested per start.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;

    // broadcast receivers

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so every start pairs with one stop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast hub shared by the three receivers; events only reach the activity
     * between onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    // other

    private final Handler mainHandler = new Handler();
    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance; // true if we're retaining the instance when changing orientation

    // async tasks

    private PlaylistCacheTask cacheTask;

    /**
     * Playlist shown in the list. Manager broadcasts replace it, and onServiceConnected replaces
     * it with the service's own object when the two are isSameAs, so the list and the service then
     * share one instance.
     */
    private Playlist playlist;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    /**
     * Read from PodcastPreferences in onStart; the intents built here still send player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the manager. It
     * decides whether onCreate loads through the manager, whether onRestart reloads, and whether
     * onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows
     * the spinner when it is set, and it is kept in the instance bundle.
     */
    private boolean progressActive;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * One Toast reused by showToast; each call replaces its text and shows it again.
     */
    private Toast toast = null;
    /**
     * The four menu flags start true. Each one decides whether its context-menu entry is added and
     * whether onContextItemSelected acts on that entry.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * through the instance bundle.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Default tint until applyToolbarTheme replaces it. The accent colour tints the transport
     * buttons, title and times and the active shuffle and repeat indicators; the inactive colour
     * tints those indicators when they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean showShareAction = true;

    // Blinks the current time while playback is paused.
    private boolean blinkVisible = false;
    /**
     * Each run of the blinker's runnable shows or hides the current-time view and flips
     * blinkVisible, so successive runs alternate. It is started on a Paused state and stopped by
     * resetBlink, which leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // setCurrentTime looks the time view up lazily, so it can still be null the first time
            // the blinker fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Self-rescheduling progress loop: updateControls posts it, and each run reposts
            // itself one second later only while the service is playing, so pausing or stopping
            // ends the loop without an explicit cancel.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service returns -1 when it has no position; the time then shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // ================================================================================
    // Inner classes
    // ================================================================================

    /**
     * Brings the cache state of the playlist's items in line with the cached files and the playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Attached activity.
         */
        Audio536373 activity;

        /**
         * Perform background processing.
         *
         * @param  params  (not used)
         * @return a Boolean telling whether any cache item changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true whenever any cache entry is changed; onPostExecute refreshes the list
            // only in that case.
            boolean saveCache;

            saveCache = false;

            // The activity field must be set before execute. Without a playlist or a bound cache
            // service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A pinned entry stays pinned only when isUsingCache is on and its cached file
                // exists on disk; isBufferEnabled lets this pass start downloads that are waiting
                // in the queue.
                boolean wifiOnly = CachePrefs.isUsingCache();
                boolean autoCache = CachePrefs.isBufferEnabled();

                String uri;
                AudioItem item;
                CacheItem cacheItem;
                CacheItem.DownloadStatus status;
                int size, index;

                // With the playback service present, the pass also brings playing and paused
                // markers in line with the service; the else branch below only reconciles the
                // pinned flags.
                if (activity.audioService != null) {
                    // get the current item that's playing

                    boolean playlistActive;
                    AudioItem currentItem;

                    // Outside the active playlist the current item is AudioItem.empty(), and the
                    // current-item branches below also require playlistActive.
                    playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // now look through the playlist and synchronize each entry in the cache

                    size = activity.playlist.size();

                    // The loop stops early once the task is cancelled, which onStop does.
                    for (index = 0; index < size && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or whose pin is not allowed
                                // by the cache setting, is unpinned. An unpinned entry marked
                                // DOWNLOADED is pinned when its file exists and otherwise reset to
                                // NONE. Either branch counts as a change.
                                if (cacheItem.cached) {
                                    if (!(wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        saveCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }

                                    saveCache = true;
                                }

                                // start queued downloads when automatic caching is enabled
                                status = cacheItem.status;
                                // Example: caching on, entry QUEUED, a downloadable item that is
                                // not a live stream: downloadNow starts it. Live streams and items
                                // that cannot be downloaded stay queued.
                                if (autoCache && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadNow(item.uri);
                                    }
                                } else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) {
                                    // if the item is marked as playing and it isn't, mark it as stopped
                                    if (!playlistActive || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        saveCache = true;
                                    }
                                }
                            }

                            // if the item is currently playing, update the status accordingly
                            if (playlistActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                    }

                                    saveCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    saveCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // look through the playlist and clear the pinned status if the items' files are gone

                    size = activity.playlist.size();

                    for (index = 0; index < size && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        saveCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }

                                    saveCache = true;
                                }
                            }
                        }
                    }
                }
            }

            return saveCache;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean saveCache;

            saveCache = (Boolean)result;

            // The result is the Boolean returned by doInBackground; a cancelled task or a pass
            // with no changes leaves the list untouched.
            if (!isCancelled() && saveCache && activity.recyclerView != null) {
                // refresh the list
                RecyclerView.Adapter recyclerViewAdapter;

                recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * This class listens for messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Creates a new AudioServiceReceiver object.
         */
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            // Every event is ignored unless this activity's playlist is the one loaded in the
            // service, so playback of another playlist does not move these controls.
            if (isPlaylistActive()) {
                if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.State state;
                    String stateText;
                    int intentPlayerType;

                    stateText = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATE");
                    intentPlayerType = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws when the extra is null or is not a State constant name,
                    // so the service must always send the state name.
                    state = AudioService.State.valueOf(stateText);

                    switch (state) {
                        // A new track is starting: show its title and the pause button, stop any
                        // blinking, and put the seek bar and time back at zero.
                        case Preparing:
                            // show the track title and prepare for playback
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // updateControls reads the duration and position again and restarts the
                        // once-a-second progress loop.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // onStop sets seekBar to null, so it is looked up again before it is
                        // reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();

                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Rows show each track's play status, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED".equals(action)) {
                    // set the current position

                    if (seekBar != null) {
                        int seekPosition;

                        // Moves the seek bar and time text to the position the service reports,
                        // for example after a seek.
                        seekPosition = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying;

                    nowPlaying = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.NOW_PLAYING_TEXT");

                    // An empty or absent text is replaced by no_track. While the service is
                    // stopped, any other text is blanked unless the title already shows no_track.
                    // Example: stopped, title "Song", text "Song" gives "".
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        // don't display track info if no track is playing
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR".equals(action)) {
                    String errorMessage;

                    // A null message leaves the current title in place.
                    errorMessage = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * This class listens for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Creates a new AudioCacheServiceReceiver object.
         */
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class listens for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Creates a new SetRingToneReceiver object.
         */
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This class listens for messages from Audio536373_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so only then is the service moved to the new
                // playlist.
                updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes from the preferences override whatever the loaded file carried.
                repeatMode = loadRepeatMode();
                shuffleMode = loadPlaylistMode();

                // The manager hands the playlist over through a static field rather than through
                // the intent.
                newPlaylist = Audio536373_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is replaced, so the service's current track and
                    // player state are carried into the new object before the list is rebound.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded playlist, now carrying the stored modes, back to the
                    // manager's file.
                    savePlaylistFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Restarts the blinking time when the reloaded playlist is the one paused in
                    // the service.
                    if (audioService != null && isPlaylistActive() && (audioService.getState() == AudioService.State.Paused)) {
                        // makes the current time blink while playback is paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist doesn't exist yet, so expand it
                expandPlaylist();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Same handover as PLAYLIST_LOADED, except that no save is sent here, because the
                // expand request already asks the manager to save, and the controls are not
                // updated.
                updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = loadRepeatMode();
                shuffleMode = loadPlaylistMode();

                newPlaylist = Audio536373_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the playlist
                    refreshAdapter();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusText;

                // The local statusText hides the field of the same name; it holds a PlaylistStatus
                // constant name.
                statusText = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);

                    // Only an expansion error changes the screen, by hiding the spinner; loading
                    // and saving errors have no visible effect here.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

    }

    // ================================================================================
    // Event handlers
    // ================================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter position that no longer exists, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group is an action constant and its item id is the list position, which
        // onContextItemSelected reads back to find the action and the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem;

            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // A track that cannot be read gets a generic header and no track-info entry, but
                // keeps the sound and share entries.
                menu.setHeaderTitle(audioItem.title);
                menu.add(SET_TRACK_INFO_TYPE, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasPhoneRadio also returns true when no
            // TelephonyManager is available.
            if (showRingtoneMenu && hasPhoneRadio()) {
                menu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(SHARE_TYPE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentReachability helper with the "material" key.
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. When access was granted, the pending request
        // continues, possibly to the storage permission prompt; otherwise it is dropped.
        if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean result;
        int index;

        result = true;
        // The item id is the playlist position stored by onCreateContextMenu; an id of -1 marks an
        // entry this menu did not create, which super handles.
        index = item.getItemId();

        if (index == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case SET_TRACK_INFO_TYPE:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // get the track info
                            pendingTrackItem = audioItem;
                            showDialog(DOWNLOADING_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case RINGTONE_TYPE:
                    if (showRingtoneMenu) {
                        // From Android M on, changing system sounds needs the user to allow it in
                        // Settings; canWriteSettings is always true on older versions. Without it,
                        // the type and position are remembered and the Settings page is offered.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_TYPE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE, index);
                        }
                    }
                    break;

                case NOTIFICATION_TYPE:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_TYPE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_TYPE, index);
                        }
                    }
                    break;

                case ALARM_TYPE:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_TYPE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_TYPE, index);
                        }
                    }
                    break;

                case SHARE_TYPE:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem itemToShare;

                            itemToShare = playlist.getItem(index);
                            if (itemToShare != null) {
                                String shareMessage;

                                // buildTrackDescription returns "" only when the item has neither
                                // a title nor a uri; the share text then falls back to
                                // listening_to with the app name.
                                shareMessage = buildTrackDescription(itemToShare);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                shareIntent = null;
                                Toast.makeText(Audio536373.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            Toast.makeText(Audio536373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case PAUSE_TYPE:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updateService;

                            // Pausing applies only when this playlist is loaded in the service and
                            // the chosen row is its current track; long-pressing another row does
                            // nothing.
                            updateService = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (updateService) {
                                audioService.startPosition = 0;
                                audioService.setContinuePlayback(false);

                                // Commands go to the service as start-service intents using its
                                // own action string and class rather than as direct calls.
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio536373.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case STOP_TYPE:
                    if (audioService != null && playlist != null) {
                        boolean updateService;

                        updateService = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        // only stop the track if the playlists match and the track is the one currently playing
                        if (updateService) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio536373.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case RESTART_TYPE:
                    if (audioService != null && playlist != null) {
                        boolean updateService;
                        String uri;
                        RecyclerView.Adapter adapter;

                        updateService = false;

                        // only seek to 0 if the playlists match and the track is the one currently playing
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                uri = playlist.getItemKey(index);

                                // set the playback position to 0
                                audioCacheService.setItemProgress(uri, 0);
                            }

                            updateService = true;
                        } else {
                            if (audioCacheService != null) {
                                uri = playlist.getItemKey(index);

                                // set the playback position to 0
                                updateService = true;
                                audioCacheService.setItemProgress(uri, 0);
                            }
                        }

                        // The list is redrawn only when a position was actually reset.
                        if (updateService) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_CACHED_FILE_TYPE:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound cache service when there is one; otherwise
                            // AudioCacheService is started with a DELETE intent naming the track
                            // uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent cacheIntent;

                                cacheIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CACHE_TYPE:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(index);

                        // Cache-and-play applies only to downloadable tracks that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode;
                            PendingIntent autoPlayIntent;
                            Intent startIntent;
                            Intent loadPlaylistIntent;
                            PendingIntent loadPlaylistPendingIntent;
                            String title;

                            // PendingIntents that differ only in extras are treated as the same
                            // intent, so each one gets a fresh NotificationIds request code to
                            // keep its extras from overwriting another's.
                            requestCode = NotificationIds.nextId();

                            title = audioItem.title;

                            // The play intent carries the track index, player type 0, playlist id
                            // and manager prefix, so the service has what it needs when the cache
                            // fires the PendingIntent after the download.
                            startIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.PLAY", null, Audio536373.this, AudioService.class);
                            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_ID", playlist.id);
                            }

                            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_MANAGER_PREFIX", Audio536373_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TITLE", title);
                            }

                            // lets the service have the playlist manager load the playlist if it needs to
                            loadPlaylistIntent = Audio536373_PlaylistManager.createLoadIntent(this, "Audio536373_playlist.json");
                            // The load intent gets its own request code so it stays distinct from
                            // the play PendingIntent built below.
                            loadPlaylistPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0);

                            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                            if (autoPlayIntent != null) {
                                // The bound cache service takes the request directly. When it is
                                // not bound, a DOWNLOAD intent with AUTOPLAY set carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent;

                                    cacheIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(cacheIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio536373.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case DOWNLOAD_TYPE:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(index);

                        // Downloads without autoplay, under the same downloadable and
                        // not-live-stream rule as caching.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadNow(audioItem.uri);
                            } else {
                                Intent cacheIntent;

                                cacheIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_TYPE:
                    if (playlist != null) {
                        // Cancelling goes only through the bound cache service; with no binding
                        // the choice has no effect.
                        if (audioCacheService != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Both play entries start the chosen row at once through playTrack.
                case PLAY_IMMEDIATELY_TYPE:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case PLAY_TYPE:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // The service adopts this playlist and plays its current index, or index 0 when
                // there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        Intent startIntent;

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        startIntent = new Intent(audioService.getPlayAction(), null, Audio536373.this, audioService.getClass());
                        startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                        startService(startIntent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop are sent whatever playlist the service holds, so they act on
                // whatever it is playing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent;

                        pauseIntent = new Intent(audioService.getPauseAction(), null, Audio536373.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent;

                        stopIntent = new Intent(audioService.getStopAction(), null, Audio536373.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // While this playlist is active the service changes track. Otherwise only the
                    // local selection moves and the rows are redrawn; nothing starts playing.
                    if (isPlaylistActive()) {
                        Intent previousIntent;

                        previousIntent = new Intent(audioService.getPrevAction(), null, Audio536373.this, audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        RecyclerView.Adapter adapter;

                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio536373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent nextIntent;

                        nextIntent = new Intent(audioService.getNextAction(), null, Audio536373.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        RecyclerView.Adapter adapter;

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio536373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored
                    // preference, not on the playlist's own field.
                    if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming each new mode.
                    repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        boolean gettingTrackInfo;

        super.onCreate(instance);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio536373_activity_title);

        // The transport controls sit in a ViewStub; NO_ID keeps the id of the inflated layout
        // root, which onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set button listeners

        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // switches their visibility often; the other buttons only need their click listener.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip resizing
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved once and used later for the app name in share text.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // restore dialog state
        if (instance != null) {
            // gettingTrackInfo is true when the metadata dialog was showing or a tag fetch was
            // pending; either one makes the playlist load below use a maximum age of 0.
            gettingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            // The bundle keys here must match those written in onSaveInstanceState.
            lastBadHtml = instance.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

            statusText = instance.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            progressActive = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // has the calling activity directed us to start a particular track?
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", NO_TRACK);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding this playlist, for example after a
        // rotation, no new request is sent; its broadcast will deliver the result.
        if (!Audio536373_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio536373_track_types, R.array.Audio536373_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // one day, or no caching while track info is pending
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander;

                // A playlist that needs no expansion is built at once from the four resource
                // arrays with the stored shuffle and repeat modes, and shown immediately.
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio536373/playlist_975565_417767_536373";
                expander = expander.fromResources(this,
                        R.array.Audio536373_track_files,
                        R.array.Audio536373_track_titles,
                        R.array.Audio536373_track_descriptions,
                        R.array.Audio536373_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // With a saved state the flags came from the bundle; only a fresh start works them out
            // again.
            if (instance == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio536373_track_types, R.array.Audio536373_track_files);
            }

            if (Audio536373_PlaylistManager.isExpanding(this)) {
                // An expansion still running shows the spinner, or records it in progressActive
                // until the menu exists.
                showRefreshAction();
            }
        }

        // allow the media volume to be set using the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme instead of a palette
        // swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
            case DOWNLOADING_INFO_DIALOG_ID:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one; with no running task the cancel changes
                // nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DOWNLOADING_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case METADATA_DIALOG_ID:
                // A new view is inflated each time the dialog is created and kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);

                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // Both closing paths clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);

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

        // The refresh item stays only for playlists that the manager expands; a spinner request
        // made before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its listener from opening dialogs after the activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        resetBlink();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent;
                String shareMessage;

                shareMessage = "";

                // With a prepared track, the share text is its title, unless empty or no_track,
                // plus the uri for remote items. Example: title "Song", remote uri U gives
                // listening_to("Song") + " " + U. Otherwise the playlist's current item is
                // described.
                if (audioService != null && audioService.isPrepared()) {
                    String title;

                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackDescription(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent;

                    stopIntent = new Intent(audioService.getStopAction(), null, Audio536373.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // The shuffle submenu entries set the mode without a toast and report unhandled, so
            // super also sees the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.refresh:
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

        // Returns true when this method or super handled the item.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and current track whenever the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == METADATA_DIALOG_ID) {
            // Each section is shown only when its field has text; otherwise its heading, divider
            // and text are hidden, and a track without a title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                TextView text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out in
                        // the scroll view.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DOWNLOADING_INFO_DIALOG_ID) {
            final AudioItem audioItem;

            audioItem = pendingTrackItem;
            if (audioItem != null) {
                // For live streams, a uri equal to lastBadHtml, the last stream whose metadata
                // came back null, skips the fetch and shows empty metadata; a new null result
                // records its uri there.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewMetadata(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                if (metadata == null) {
                                    lastBadHtml = audioItem.uri;
                                    metadata = ShoutcastMetadata.empty();
                                }
                                showShoutcastInfo(audioItem, metadata);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showShoutcastInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    // The tags listener closes the progress dialog, fills the fields and opens the
                    // metadata dialog; a track without a description shows no description section.
                    TrackTagsListener listener = new TrackTagsListener() {
                        @Override
                        public void onTagsLoaded(String title, String album, String artist, String year) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DOWNLOADING_INFO_DIALOG_ID);

                            // Without a title tag the playlist title is shown.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(METADATA_DIALOG_ID);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTagsTask task;

                        task = new AssetTagsTask(listener);
                        metadataTask = task;

                        try {
                            String filename;

                            filename = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is set:
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DOWNLOADING_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // extract metadata in background

                        UrlTagsTask fileMetadataTask;

                        // Any track that is not an asset has its tags read from its uri by
                        // UrlTagsTask.
                        fileMetadataTask = new UrlTagsTask(listener);
                        metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending track, for example a restored dialog whose fetch had already
                // ended, the progress dialog is simply removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DOWNLOADING_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item, submenuItem;
        SubMenu submenu;

        // set the shuffle menu items
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the shuffle submenu entry that matches the stored mode.
                submenuItem = submenu.findItem((loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // set the repeat menu items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode;
                int id;

                mode = loadRepeatMode();
                // OFF is the starting choice, so the off entry is checked unless the stored mode
                // names another one.
                id = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                submenuItem = submenu.findItem(id);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type constant passed to requestPermissions. Only a granted
        // result sets the sound; the pending fields are cleared in every case.
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed when the activity restarts; the manager's
        // stored status picks between expanding again and loading the saved file.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status;

            status = Audio536373_PlaylistManager.readStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds;

                // 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before being widened to
                // long.
                maxAgeMilliseconds = 1000 * 60 * 60 * 24; // one day

                startPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is saved only while a fetch is running; onCreate treats its presence
        // as a fetch in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll is captured only while the dialog is showing; otherwise the key is
                // absent and onCreate reads 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        Intent startIntent;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start; BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            startIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.START", null, Audio536373.this, AudioService.class);
            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            // construct our intent filter
            IntentFilter serviceFilter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside the action names.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // register the receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            // construct our intent filter
            filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // register the receiver
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            // construct our intent filter
            filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // register the receiver
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held now; onServiceConnected
        // refreshes them again once the binding completes.
        updateControls();
    }

    @Override
    protected void onStop() {
        Object cancel;

        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio536373_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Stops the cache reconciliation pass, which reads activity fields from a background
        // thread.
        cancel = cacheTask;
        if (cancel != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was requested or completed, then clears both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Dropping these makes the next update look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout controls;

        // -1 means the palette produced no colour; the control bar then keeps its layout
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventKey() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title; it is saved in the bundle and compared with no_track
        // by the receivers and updateControls.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the uri when the
     * item may be shared; all of it is wrapped in the listening_to text. For example, title
     * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". With no title only
     * the uri is used, and a null item gives empty text.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackInfo;
        StringBuilder infoText;

        infoText = new StringBuilder();

        if (item != null) {
            String album, artist, title, year;

            title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum, hasArtist, hasYear;

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // With no album, artist or year the title stands alone; otherwise they follow in
                // brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    infoText.append(title).append(" (");

                    // Album comes first, then artist, then year, joined by ", ": album "A", artist
                    // "B" and no year give "Song (A, B)".
                    if (hasAlbum) {
                        infoText.append(album);

                        if (hasArtist) {
                            infoText.append(", ").append(artist);
                        }
                        if (hasYear) {
                            infoText.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        infoText.append(artist);
                        if (hasYear) {
                            infoText.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        infoText.append(year);
                    }

                    infoText.append(")");
                } else {
                    infoText.append(title);
                }

                // Remote items add the uri after a space so the share text carries a link.
                if (item.isRemote()) {
                    if (infoText.length() > 0) {
                        infoText.append(" ");
                    }

                    infoText.append(item.uri);
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    infoText.append(item.uri);
                }
            }
        }

        trackInfo = infoText.toString();
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;

        mode = null;

        prefs = getPrefs();
        if (prefs != null) {
            String itemName;

            // SEQUENTIAL is the default name; valueOf throws if a stored name is not a ShuffleMode
            // constant. The mode is null only when no preferences object is returned, so only then
            // do the fallbacks below apply.
            itemName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(itemName);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;

        // The local playlist is reordered at once when shuffling is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the service playlist, if it's playing
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or its
                // tracks differ from the local one's.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadPlaylistMode sees the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton;

        shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            // SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current
            // icon and tints it with the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode;

        mode = null;

        prefs = getPrefs();
        if (prefs != null) {
            String itemName;

            // OFF is the default name; as for the shuffle mode, the fallbacks run only when no
            // preferences object is returned.
            itemName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(itemName);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, the local playlist through its field, so
        // both follow the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorButton;

        repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null) {
            // OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
            // the accent colour, and ALL_TRACKS the repeat icon in the accent colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String time) {
        // The time views are looked up on first use and cached.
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

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant settings access at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stored before the dialog so onActivityResult can continue the same request.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system page for this package; the result comes back to
                        // onActivityResult with REQ_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Vellenia.nokiaringthone.jamandulu"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void setRingtoneWithPermission(int type, int itemIndex) {
        // Stored first, because the rationale dialog and the permission result read these fields
        // rather than the parameters.
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;

        // Copying the sound also needs the external storage write permission; the rationale dialog
        // is shown only when the platform suggests it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the type constant, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio536373.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu constant to the RingtoneManager type; the pending fields are cleared
            // because the request finished here.
            switch (type) {
                case RINGTONE_TYPE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    private void setRingtoneFromItem(int itemIndex, int type) {
        AudioItem item;
        Intent intent;
        String storageState;


        // Requires mounted external storage, a playlist, a valid index and a track that is not a
        // live stream. Ringtones also need a phone radio; notification and alarm sounds do not.
        storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // start the SetRingtoneService

                            intent = new Intent(Audio536373.this, SetRingtoneService.class);
                            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String typeText;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;

            default:
                // Callers pass only the three RingtoneManager types; any other value is an error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeText;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // show the pause button only while this playlist is playing
        boolean showPauseButton;

        // Exactly one of the two buttons is visible; pause shows only while this playlist is the
        // one playing.
        showPauseButton = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateControls() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // set the maximum seek values and current position

                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service when none is cached or it shows no_track,
                    // keeping a text the receivers set more recently.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration;
                    String durationText;

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; it stops itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Seeking checks again at drag time that this
                // playlist is active, because the service may have switched playlists since; the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without an active playlist the bar is disabled and every display goes back to
                // zero and no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service holds a playlist isSameAs this activity's.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void resetBlink() {
        // Stops blinking and leaves the time visible; does nothing until the time view has been
        // found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshAdapter() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        // set the adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio536373));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list view index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist;

                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay never interrupts playback: it runs when the service is stopped, or
                // paused on another playlist. Example: AutoPlayTrack 3, service stopped, plays
                // track 3; service playing, the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist;

                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent playlistLoadIntent;

        // The manager reads the playlist file and reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // through a local broadcast.
        playlistLoadIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.LOAD", null, this, Audio536373_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", "Audio536373_playlist.json");
        playlistLoadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistLoadIntent);
    }

    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536373_PlaylistManager.class);

        // Seeds the manager's current playlist with one built without fromResources but carrying
        // the path, modes and owner; the intent then passes the track array ids for the manager to
        // expand and save.
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio536373/playlist_975565_417767_536373";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio536373_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536373_track_files);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536373_track_titles);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536373_track_descriptions);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536373_track_types);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", "Audio536373_playlist.json");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    private void savePlaylistFile() {
        Intent intent;

        intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.SAVE", null, this, Audio536373_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", "Audio536373_playlist.json");
        // The manager saves whatever is in its static current playlist, so it is set before the
        // intent is sent.
        Audio536373_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePlaybackState() {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;
        int listIndex;

        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, which
            // refreshAdapter scrolls back to.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void applyToolbarTheme(int color) {
        ImageView icon;
        TextView text;
        int themeId;

        // -1 asks for the toolbar theme's text colour; without that theme attribute the accent
        // colour keeps its previous value.
        if (color == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The inactive colour starts equal to the accent and is replaced by the theme's secondary
        // colour when a toolbar theme exists.
        inactiveColor = accentColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    private void showRefreshAction() {
        // Without a menu yet, the request is stored in progressActive for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing progressActive keeps a later menu creation from showing the spinner again.
        progressActive = false;
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(title);
        // One listener serves both buttons; callers switch on the button id passed to it.
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    // The steps of the earlier track info listeners (TagsListener, PlainInfoRunnable), as the
    // inline code takes them.
    void resetTrackState() {
        metadataTask = null;
    }

    void prepareTrackDialog() {
        pendingTrackItem = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    private boolean hasNewMetadata(String uri) {
        // Example: with lastBadHtml "u1", uri "u2" returns true and "u1" returns false; a null uri
        // always returns false.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String file) {
        // The cache stores names; the cache service turns them into full paths before the disk
        // check.
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String status;

        // The metadata is compared by reference with ShoutcastMetadata.empty(), which stands for
        // no data.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline;

            newline = System.getProperty("line.separator");

            // With a song title the title reads item title, two line breaks, then the song title.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            // One status line each for online or offline, current and unique listeners, peak,
            // maximum and bitrate.
            status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;

        // Streams have no tags, so artist, album and year are blanked and their sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays the stream's track info in an AlertDialog.
     *
     * @param metadata  stream metadata to display
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Clears the fetch state before the dialogs change, so the progress dialog's cancel
        // listener no longer finds a task.
        metadataTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            // The dialog swap goes through mainHandler rather than running in the listener call
            // itself.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DOWNLOADING_INFO_DIALOG_ID);

                    setShoutcastTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text on first use, then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs;

        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        prefs = getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void playTrack(int index) {
        PlaylistAdapter adapter;

        if (playlist != null) {
            // The selection moves even when nothing can be played, so the row shows as current.
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Plays only when the adapter has an item at that index and the service is known.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            Intent startIntent;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            startIntent = new Intent(audioService.getPlayAction(), null, Audio536373.this, audioService.getClass());
            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", index);

            startService(startIntent);

            titleView = null;

            // If the binding is not complete, it binds with the same intent and returns;
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // Compares against the field, which callers have already set to the new playlist.
                // A different playlist in the service returns early and is left as it is; the same
                // playlist with other contents gets its current track carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // keep the track that's currently playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's item was at 4 but the new list has it at 2; indexOf,
                    // then indexOfUri, finds 2 and it is selected.
                    if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Bound in onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder carries a reference to the service; get() can return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    // makes the current time blink while playback is paused
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();

                // An empty service adopts this playlist; a matching one replaces the field, so the
                // list and the service share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    PlaylistAdapter adapter;

                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshAdapter, this path plays the requested track without checking the
                // service state.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from preferences once the service is available.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Sets the cache file, then merges entries from "Audio536373_cache.dat" into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            // load old cache data and merge it into the current cache data
            audioCacheService.loadAndMerge("Audio536373_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            playbackController = null;
        }
    };

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Treats a missing TelephonyManager as having a radio; only PHONE_TYPE_NONE counts as
        // having no radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
