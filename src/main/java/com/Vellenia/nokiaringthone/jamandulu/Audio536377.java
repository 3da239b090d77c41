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
import android.widget.AdapterView;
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
 * Passes itself to PlaylistAdapter three times: as the context, the row click listener and the
 * context menu listener, so row taps reach onItemClick and long presses reach onCreateContextMenu
 * here.
 */
public class Audio536377 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned by getActivityTypeForAnalytics as this screen's event type.
     */
    private static final String EVENT_TYPE = "Audio";

    /**
     * File name the playlist manager reads and writes; the load, save and expand intents and
     * createLoadIntent all pass this same name, so changing it in one place would split the saved
     * playlist into two files.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "Audio536377_playlist.json";
    /**
     * Joined with PLAYLIST_ID as PLAYLIST_PATH + "/" + PLAYLIST_ID, giving
     * "Audio536377/playlist_975565_417767_536377" as the expander path in both expandPlaylist and
     * onCreate.
     */
    private static final String PLAYLIST_PATH = "Audio536377";
    private static final String PLAYLIST_ID = "playlist_975565_417767_536377";
    /**
     * Chosen as the cache service's current file when cacheServiceConnection connects; entries
     * from "Audio536377_cache.dat" are merged into it right after.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable calls it
     * with "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getLabelId, and the share texts
     * pass it to AppInfo.getAppName when a track gives no description.
     */
    int appLabelId = -1;

    /**
     * Set only from onToolbarSwatchReady, and only when the swatch supplies a background other
     * than -1; it then colours the music_controls bar.
     */
    private int toolbarColor;
    /** Used to set ringtone, notification sound, alarm sound. */
    private int pendingRequestCode = -1;
    /**
     * Holds the row index that goes with pendingRequestCode, since onRequestPermissionsResult and
     * onActivityResult receive no track index of their own.
     */
    private int pendingRequestSubCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * the bind completes, so most uses test it before calling.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so a start and stop pair registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on this local manager, so only
     * broadcasts sent inside the app process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when cacheServiceConnection connects; while it is null the download, delete and cache
     * actions start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called; onStop unbinds when either is set, so a bind still waiting for its connection is
     * also released.
     */
    private boolean serviceBound = false;
    /**
     * Both colours are replaced by applyToolbarTheme; the shuffle and repeat indicators use
     * activeColor when a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * These flags decide which context menu entries are added and whether onContextItemSelected
     * acts on them; the ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled and dropped in onStop so a sync pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll view for the saved scroll offset.
     */
    private View trackInfoView;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState, read back in onCreate and
     * applied by a posted scrollTo in onPrepareDialog; a new track info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text of the track info dialog; the tag listener or
     * showTrackInfo fills them and they are stored in the bundle, so a recreated activity can show
     * the same dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; when it is non-null at save time it is stored under
     * "GettingTrackInfo", and onCreate restores it so onPrepareDialog for dialog 3 starts the
     * fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running tag or metadata task; the progress dialog's cancel listener and onDestroy cancel
     * it, and the result paths set it to null.
     */
    BackgroundTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata came back as null; isNewBadHtml returns
     * false for that uri, so opening its info again shows the dialog with empty metadata instead
     * of starting another fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager; it makes onStop save
     * the playlist and onRestart reload or re-expand it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread, the one
     * that owns the views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * onCreate sets it to false; while true, refreshList and onServiceConnected start track 0 and
     * then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * These views are looked up lazily on first use; onStop nulls trackTitleView and seekBar, and
     * playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null before the menu is created and whenever the refresh item has been removed;
     * updateRefreshMenu then records the spinner request in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that go through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * The activity's own playlist; the audio service may hold this object, an equal list or an
     * unrelated one, and isPlayingThisPlaylist compares the two with isSameAs.
     */
    private Playlist playlist;
    private AudioCacheApi cacheConnection;
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra, -1 for none; refreshList or
     * onServiceConnected uses it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
     * so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the last text given to setTrackTitle; other code compares it with the no_track
     * string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". An
     * online item adds a space and its uri. Without a title only the uri is used, and a null item
     * gives empty text. Any other result goes through the listening_to string.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present,
                // so a title with none of them stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        // Without an artist the album leads: album "Hits" and year "2001" give
                        // "Song (Hits, 2001)", and year alone gives "Song (2001)".
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // A remote item also gets its uri so the receiver of a share can open it, for
                // example "Song (Band) " followed by the item uri.
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                text = title;
            } else {
                // With no title the uri alone becomes the text; a local item with neither title
                // nor uri leaves the text empty, and the method returns "".
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        // An empty result is returned as "" rather than wrapped, so callers can test its length
        // and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the type and row before anything else, because the permission result callback only
     * receives the request code and must find the row in pendingRequestSubCode.
     */
    private void requestSetTone(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRequestSubCode = trackIndex;
        // WRITE_EXTERNAL_STORAGE is needed before the tone is set; without it the code asks for
        // the permission with the menu group as request code, so onRequestPermissionsResult can
        // tell ringtone, notification and alarm apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user's
            // OK in a confirm dialog; Cancel, back or an outside tap clear the pending pair
            // instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used here rather than type because the
                                // listener runs later, after the dialog; it still holds the same
                                // 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio536377.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestSubCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestSubCode = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps menu groups to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); for example the alarm entry, group 3,
            // reaches setRingtoneForItem with 4.
            switch (type) {
                case 1:
                    setRingtoneForItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, 4);
                    break;
            }
            // The tone was requested synchronously above, so nothing is pending any more and a
            // later permission result cannot reuse this row.
            pendingRequestCode = -1;
            pendingRequestSubCode = -1;
        }
    }

    /**
     * Starts the playlist manager with the LOAD action; the answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist. Callers pass 0 or 86400000, one day.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.action.LOAD", null, this, Audio536377_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the task and pending track first, so onSaveInstanceState no longer records a fetch in
     * progress. The dialog work is posted to handler, which belongs to the thread that created the
     * activity.
     */
    // The steps of the earlier track info listeners (TagsListener, PlainInfoRunnable), as the
    // inline code takes them.
    void resetTrackState() {
        // Only drops the reference to the running task; it does not cancel the task, unlike the
        // progress dialog's cancel listener.
        trackInfoTask = null;
    }

    void prepareTrackDialog() {
        // Clears the pending track so onSaveInstanceState stops storing it under
        // "GettingTrackInfo".
        pendingTrack = null;
    }

    void applyTrackInfo() {
        // Resets the stored dialog scroll offset so the next dialog opens at its top.
        trackInfoScrollY = 0;
    }

    /**
     * Called by the stream metadata listener and by onPrepareDialog; the task and pending track
     * are cleared at once, and the dialog changes run later through handler, after the caller has
     * returned.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final Runnable r = new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog 3 before showing dialog 2; removal also means
                    // the next showDialog(3) builds a fresh progress dialog.
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // A null metadata or the object returned by empty() leaves only the item title
                    // and an empty stream block, which onPrepareDialog then hides.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title takes two lines: item title "Radio"
                        // and song "Tune" give "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title;
                            title += eol;
                            title += eol;
                            title += metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status selects the online text; the listener counts, peak,
                        // maximum and bitrate follow, each on its own line.
                        shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared because streams supply none, so
                    // onPrepareDialog hides those rows instead of showing a previous track's tags.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a null result, not the empty() object, records the uri as lastBadHtml;
                    // the next request for this stream then skips the fetch in onPrepareDialog.
                    if (metadata == null) {
                        lastBadHtml = item.uri;
                    }
                }
            };
            handler.post(r);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with inactiveColor and SHUFFLE tints it with
     * activeColor, so the icon's tint shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the activity's playlist, the service's playlist, the indicator and the
     * preferences, in that order, so all of them agree before the toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList = audioService != null ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist holds the same tracks as this playlist, which was
                // just shuffled, it is left as it is; a different list is shuffled on its own.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !playingList.hasSameTracks(playlist);
                }
                if (shuffle) {
                    playingList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under "PLAYLIST_MODE" with commit, a synchronous write, and read back by
        // getShuffleMode on the next query.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        // The options menu passes null, so changes made there show no toast; the indicator button
        // passes a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon with inactiveColor; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the audio service first, then to the activity's playlist and the
     * indicator, and stores it under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause share one slot: pause is shown only when the service is playing and holds
     * this playlist, so a service playing some other playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisTrack = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, and
     * onPrepareDialog then shows empty metadata without fetching.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * From Android M on, changing a system sound needs the WRITE_SETTINGS grant, which the user
     * gives on a system settings screen; the row is stored first so onActivityResult can resume
     * the request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRequestSubCode = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page of this app's own package;
                        // request code 50 is the one onActivityResult waits for.
                        intent.setData(Uri.parse("package:com.Vellenia.nokiaringthone.jamandulu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestSubCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestSubCode = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /** Hands the loaded playlist to the audio service, keeping the service's current track where possible. */
    private void syncWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service holds a playlist that matches neither the old playlist nor the
                // loaded one, the method returns and leaves the service on its own list.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's list may point at a stale index, so the current item is
                    // searched in the loaded list, first as an equal item and then by uri; for
                    // example a track at index 3 before that sits at 5 after the reload gives 5.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.equal(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state into the loaded playlist so rows show the
                // right playing or paused mark.
                loadedPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service's list matches the old playlist, so the
            // reloaded copy replaces it in the service and playback starts from position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages show nothing; the single Toast is created on first use and updated
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio536377.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means the caller has no colour, and the text colour of the
     * toolbar_theme attribute is used; inactiveColor is derived from that theme and activeColor,
     * and stays equal to activeColor when the theme is missing.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        ImageView indicator1 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator1 != null) {
            indicator1.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator2 = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator2 != null) {
            indicator2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     *
     * @param trackIndex  The zero-based index of the track in the playlist.
     * @param type  {@link android.media.RingtoneManager#TYPE_RINGTONE}, {@link android.media.RingtoneManager#TYPE_NOTIFICATION},
     *              {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setRingtoneForItem(int trackIndex, int type) {
        // The checks run in order: mounted external storage, a playlist, a valid row, not a live
        // stream, and for the ringtone type a phone radio; each failure shows its own long toast
        // and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String errorMessage;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeLabel throws IllegalArgumentException for types other than 1, 2
                        // and 4, so callers must pass one of the RingtoneManager constants.
                        errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1, the ringtone, needs telephony; for example a tablet without
                        // a phone radio can still set a notification or alarm sound.
                        if (!hasTelephony() && type == 1) {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder and the type;
                            // it reports back through RINGTONE_SET or ERROR broadcasts that reach
                            // SetRingtoneReceiver.
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row as current, gives the playlist to the service with start position 0 and sends
     * the play action with the row index; continue-playback is turned off so the service starts
     * this track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter only as a check; with no adapter or no item at that row
        // nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);

                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                // The intent also serves to bind; a bind started here sets serviceBinding, and
                // onServiceConnected calls updateControls once the service is known.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", the lower-cased event type plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) and
     * returns the matching label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String label = getString(resId);
        return label;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist description (path, automatic source, current shuffle and repeat modes,
     * owner class) and hands it to the manager before starting EXPAND, because the manager reads
     * its current playlist when it expands.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536377_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH + "/" + PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio536377_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager fills the playlist from these four resource arrays and, with
        // SAVE_AFTER_EXPANDING, writes it to PLAYLIST_MANAGER_FILENAME afterwards.
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536377_track_files);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536377_track_titles);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536377_track_descriptions);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536377_track_types);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again
        // through hideRefreshMenu.
        updateRefreshMenu();
    }

    /**
     * The adapter is created once and later only given the new playlist; the list then scrolls to
     * the "listIndex" row that savePlaybackState stored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio536377));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences keeps this list position in a file private to this activity, apart from
        // the named file getPrefs uses for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The autoplay row is used once, whether it plays or not: it plays only when the
            // service is stopped, or paused on another playlist; paused on this same playlist, the
            // user's paused position is kept.
            if (autoPlayTrack >= 0) {
                Playlist livePlaylist = audioService.getPlaylist();
                boolean isUpdate = playlist.isSameAs(livePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isUpdate)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist livePlaylist = audioService.getPlaylist();
                boolean isUpdate = playlist.isSameAs(livePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isUpdate)) {
                    playTrack(0);
                }
            } else {
                // With neither an autoplay row nor autoPlayPending there is nothing to clear, so
                // the method returns early.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared under one name, so shuffle and repeat modes are read from
     * the same place by every caller in this class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name; with
     * nothing stored the default "OFF" gives OFF. The playlist and service fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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
     * Same scheme as getRepeatMode under "PLAYLIST_MODE", with SEQUENTIAL as the default when
     * nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Stores the first fully visible row, 0 when none is, as "listIndex" for refreshList, plus the
     * playlist's player state and current index; it does nothing before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, which would not be a valid scroll target, so it becomes row 0.
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only: a paused or stopped service that still holds this playlist gives
     * true, and a service playing another list gives false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * Below Android M no runtime grant exists for system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; when the TelephonyManager is not available the
     * device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * With the menu present the refresh item shows the refresh_progress action view at once;
     * otherwise the request is stored and onCreateOptionsMenu applies it.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the stored request too, so a menu created later does not show the spinner again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes all controls from the service; the live branch runs only when the service holds
     * this playlist, and any other case resets the bar, times and title to their empty state.
     */
    private void updateControls() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the track is prepared no duration or position is known, so only the bar
                // is zeroed.
                boolean isStarted = audioService.isPrepared();
                if (isStarted) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    // The service title replaces the text only when no title has been shown or it
                    // is the no_track text, so a now-playing text from a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int cp = audioService.getPosition();
                    String currentTimeText = "0:00";
                    // -1 means the position is unknown; the bar goes to 0 and the label shows
                    // "0:00", and the same rule applies to the duration.
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        currentTimeText = TimeFormat.format(cp);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    int td = audioService.getDuration();
                    currentTimeText = "0:00";
                    if (td != -1) {
                        currentTimeText = TimeFormat.format(td);
                    }
                    setTotalTimeText(currentTimeText);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the one-second progress loop; progressRunnable keeps posting
                        // itself only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks only while this playlist is still the service's one, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redraws the rows so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager saves the playlist set as its current one, so it must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.action.SAVE", null, this, Audio536377_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        Audio536377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also forces the time label visible so a stop in mid-blink does not leave it hidden; nothing
     * happens before currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * On connect the service is taken from the binder and the controls refreshed; a paused service
     * holding this playlist restarts the blink.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist livePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without starting playback, so its
                // controls work at once.
                if (livePlaylist == null || livePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted
                    // here and in the adapter, so current row and state match the player.
                    boolean shouldRefresh = playlist.isSameAs(livePlaylist);
                    if (shouldRefresh) {
                        playlist = livePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(livePlaylist);
                        }
                    }
                }
                // Unlike refreshList, autoplay here does not check the service state; the
                // requested row, or row 0, starts playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge("Audio536377_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time label and flips blinkVisible; it starts false, so
            // the first tick hides the label.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about every second while it plays; once playback stops it is not
     * posted again until updateControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means unknown and shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Group 6 opens the track info dialog; it is added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, the same rule
            // setRingtoneForItem checks.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestSubCode != -1) {
                    requestSetTone(pendingRequestCode, pendingRequestSubCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestSubCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current row, or row 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the service moves to the previous track;
                // otherwise only the highlighted row moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    String previousAction = audioService.getPrevAction();
                    Intent intent = new Intent(previousAction, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String nextAction = audioService.getNextAction();
                    Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the stored mode, with a toast for
                // the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Tones need the write-settings grant first and then the storage permission,
                    // so without the grant the settings screen is opened and the request continues
                    // in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetTone(1, track);
                        } else {
                            requestWriteSettings(1, track);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetTone(2, track);
                        } else {
                            requestWriteSettings(2, track);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetTone(3, track);
                        } else {
                            requestWriteSettings(3, track);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(track);
                            if (trackItem != null) {
                                String text = buildTrackDescription(trackItem);
                                // With no title or uri the share text becomes listening_to with
                                // the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                        return true;
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only marks the track and shows progress dialog 3; onPrepareDialog
                            // for id 3 starts the actual fetch.
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        // Group 11 downloads the track and plays it when done; downloadable items
                        // that are not live streams qualify.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Two request codes from NotificationIds.nextId() keep the play and
                            // load PendingIntents distinct. Otherwise the system would share
                            // PendingIntents with equal intents and the same request code.
                            int requestCode = NotificationIds.nextId();
                            Playlist thePlaylist = playlist;
                            String title = trackItem.title;
                            // The play intent carries row, player type 0, playlist id, the manager
                            // prefix and the title, so AudioService can start this track later
                            // without this activity.
                            Intent autoPlay = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", track);
                            autoPlay.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                autoPlay.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            autoPlay.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_MANAGER_PREFIX", Audio536377_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlay.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio536377_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_FILENAME);
                            // A nested PendingIntent for the load intent is sent along with the
                            // play intent; its own request code from NotificationIds.nextId keeps
                            // it separate from the play PendingIntent.
                            autoPlay.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                            if (playIntent != null) {
                                // A bound cache service gets the call directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // uri, the autoplay flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        // Group 12 downloads at once without autoplay, with the same fallback
                        // intent when the cache service is not bound.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadNow(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download and needs the bound cache service, having no
                    // intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the row is the current track of the
                    // playlist the service holds.
                    if (audioService != null && playlist != null) {
                        Playlist livePlaylist = audioService.getPlaylist();
                        boolean isPlaylistMatch = playlist.isSameAs(livePlaylist);
                        boolean isSameTrack = isPlaylistMatch && playlist.isCurrentIndex(track);
                        if (isPlaylistMatch && isSameTrack) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);

                            String pauseAction = audioService.getPauseAction();
                            Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist livePlaylist = audioService.getPlaylist();
                        boolean isPlaylistMatch = playlist.isSameAs(livePlaylist);
                        boolean isSameTrack = isPlaylistMatch && playlist.isCurrentIndex(track);
                        if (isPlaylistMatch && isSameTrack) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);

                            String stopAction = audioService.getStopAction();
                            Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(track);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                case 18:
                    // Group 18 resets a track's progress: the current playing track also seeks to
                    // 0, and any other row only has its stored cache progress set to 0, which
                    // needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(track), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(track), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached file for the row, directly or through a DELETE
                    // intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break out of the switch without acting, such as a disabled option, still
            // report the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio536377_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the music_controls layout gives its own root instead of replacing
            // it with an inflated id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so it can skip relayouts of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean shouldSetNeedRefreshAction = false;
        // appLabelId selects the app label used in share texts.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }
        // The keys mirror onSaveInstanceState; a restored pendingTrack means a fetch was running,
        // which changes the playlist load below from up to one day old to an immediate reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                shouldSetNeedRefreshAction = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A row index passed by the caller to play once the playlist and service are ready; -1
            // when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading, no second load starts; the flags are recomputed
        // only on a fresh start and the spinner shows while it is expanding.
        if (!Audio536377_PlaylistManager.isLoading(this)) {
            // A playlist that needs no expansion is built here from the resource arrays and shown
            // at once, without the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio536377_track_types, R.array.Audio536377_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH + "/" + PLAYLIST_ID;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio536377_track_files, R.array.Audio536377_track_titles, R.array.Audio536377_track_descriptions, R.array.Audio536377_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                Playlist localPlaylist = trackExpander.build();
                playlist = localPlaylist;
                refreshList();
            } else {
                needRefreshAction = true;
                // A fresh start accepts a playlist up to a day old; a restored one reloads immediately.
                boolean isFirstLoad = !showingTrackInfo && !shouldSetNeedRefreshAction;
                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, the same day-long limit onRestart
                // passes.
                startPlaylistLoad(isFirstLoad ? 1L * 24L * 60L * 60L * 1000L : 0);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio536377_track_types, R.array.Audio536377_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio536377_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys on this screen change the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme for the toolbar theme's own text colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling while a fetch runs stops the task, forgets the track and
                        // removes the dialog, so the next showDialog(3) builds and prepares a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        stopBlink();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                String textToast = getString(R.string.no_current_track);
                Toast.makeText(this, textToast, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String text = "";
                // A prepared service supplies the title and, for a remote item, its uri; otherwise
                // the playlist's current row is described by buildTrackDescription, and with no
                // text the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String songName = audioService.getTrackTitle();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isOnline = currentItem.isRemote();
                        if (isOnline) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();

                        if (currentTrack != -1) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            text = buildTrackDescription(trackItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }
        if (consumed) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state each time the activity leaves the foreground.
        savePlaybackState();
        retained = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams fetch stream metadata unless their uri is the last one that
                // returned null, in which case the dialog opens with empty metadata.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        ShoutcastMetadataTask.Listener streamListener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };
                        ShoutcastMetadataTask streamLoader = new ShoutcastMetadataTask(streamListener);
                        trackInfoTask = streamLoader;
                        streamLoader.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrack = track;
                TrackTagsListener fileListener = new TrackTagsListener() {
                    @Override
                    public void onTagsLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        // An empty tag title falls back to the playlist title; the other tags are
                        // shown as read.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor, all other tracks through
                // their uri with UrlTagsTask.
                if (track.isAsset()) {
                    AssetTagsTask assetLoader = new AssetTagsTask(fileListener);
                    trackInfoTask = assetLoader;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3". A dialog restored while the
                        // playlist still loads opens the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then shows the dialog with playlist data
                        // only.
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // Posted so showTrackInfo runs after this preparation returns, which
                            // still opens the dialog with the title and description from the
                            // playlist.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTagsTask remoteLoader = new UrlTagsTask(fileListener);
                trackInfoTask = remoteLoader;
                remoteLoader.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, for example a progress dialog restored after its track was
            // cleared, the dialog is removed once this call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistMenuItem != null) {
            SubMenu sub = playlistMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int currentId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = sub.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        currentId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentItem = sub.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestSubCode, 1);
                } break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestSubCode, 2);
                } break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestSubCode, 4);
                } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestSubCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio536377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track and error go
            // to AudioServiceReceiver.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results for load, no load, save, expand and error go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio536377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a menu built after a restart does not show a
        // spinner for a load that is no longer tracked.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foreColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's one,
     * a missing one triggers expansion from the resources, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because afterwards the comparison
                // would be made against the new list; a service with no playlist also counts.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio536377_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes are taken from the preferences, not from the file, so a reload
                    // cannot undo the user's current shuffle and repeat choice.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows when that is done.
                expandPlaylist();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio536377_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATE");
                intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state text, so the service must send a
                // State name.
                AudioService.State playerState = AudioService.State.valueOf(playerStateString);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows the pause button, so the user can stop the track
                        // while it loads.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping clears the title to empty unless it already shows no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped
                // blanks the title instead, so a late update cannot bring back the old title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State playerState = audioService.getState();
                        if (playerState == AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    /** Brings the cache state of every playlist item in line with the files on disk and the player. */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // cacheAvailable decides whether cached files count at all, and downloadAllowed
                // whether queued items may start downloading now.
                boolean cacheAvailable = CachePrefs.isUsingCache();
                boolean downloadAllowed = CachePrefs.isBufferEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For a service on another playlist the current item becomes
                    // AudioItem.empty(), so no row matches it as the playing track.
                    AudioItem playingAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every row so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.matches(playingAudioItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when the cache is off or the file is
                                // gone; a DOWNLOADED entry without the flag gets it back when its
                                // file exists and is reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (cacheAvailable && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // Queued downloads start when buffering is allowed and the item is
                                // downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadNow(item.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingTrack)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    if (streaming) {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, since no row can be
                    // matched to the player.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (cacheAvailable && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground arrives on the main thread, where the list is
            // redrawn only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
