/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a playlist file, rejects
 * it when it is older than a maximum age, and on success publishes it in the static loaded
 * playlist. An expand fills that stored playlist from four string-array resources and can save it
 * back to a file, and a save writes the stored playlist out. Each step records a PlaylistStatus
 * both in a field and in a private SharedPreferences file, so the static helpers can query
 * progress through any ContextWrapper. Cancel requests are handled in onStartCommand on the main
 * thread, before queueing, and flag the current loader and expander.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536375_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent creates and uses them on the worker thread; each new load or save
     * replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with callers of the getter and setter; a load or expand replaces it
     * only on success, and expand and save take it as their input.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set only by a cancel request; the load and expand actions check it to report a cancelled
     * result instead of a normal one.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is, because any
     * non-positive maximum skips the age check.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio536375_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the same file and STATUS key that setStatus writes, and falls back to UNKNOWN when no
     * entry exists. The stored string must be a constant name, since Enum.valueOf throws
     * IllegalArgumentException for anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != sharedPref) {
            if (sharedPref.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts here and also in isSaving, so both return true while an expand runs.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Only ACTION_LOAD is public, so a receiver outside this class can match the other actions
     * only by adding the "action." or "broadcast." suffix to this prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    public Audio536375_PlaylistManager() {
        super("Audio536375_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone when the service is destroyed; otherwise a loader that is
        // still loading or saving gets CANCELLED as its cancelReason.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // This runs on the main thread as soon as the intent arrives, not after the queued
            // work, so it can flag a loader or expander that is busy in onHandleIntent. The cancel
            // intent still goes to super and later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                loadPlaylistAction(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                expandPlaylistAction(intent);
            } else if (ACTION_SAVE.equals(action)) {
                savePlaylistAction(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void loadPlaylistAction(Intent intent) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the maximum age defaults to one day.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (null != filename && !"".equals(filename)) {
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

            // The load counts as cancelled if the flag is set or if the loader or an earlier
            // expander reports cancellation. A cancelled load sends ACTION_ERROR with
            // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
            if (!cancelled &&
                    (null == loader || !loader.isCancelled()) &&
                    (null == expander || !expander.isCancelled())) {
                if (null != loadedPlaylist) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The local variable shadows the static field, so the class name is needed to
                    // publish the playlist for getLoadedPlaylist and for later expand or save
                    // requests.
                    Audio536375_PlaylistManager.loadedPlaylist = loadedPlaylist;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notSavedIntent = new Intent();
                    notSavedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notSavedIntent.putExtra(EXTRA_STATUS, status.name());
                    notSavedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notSavedIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else {
            // A null or empty filename fails before any loader is made, and a null filename leaves
            // the error broadcast without a filename extra.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private void expandPlaylistAction(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);

        Resources resources;

        Playlist expandedPlaylist = null;

        // Expansion needs a playlist left by an earlier load or by setLoadedPlaylist; without one
        // the action ends in ERROR_EXPANDING with neither a filename nor a playlist id.
        Playlist partialPlaylist = loadedPlaylist;
        String loadedPlaylistId = null;

        if (null != partialPlaylist) {
            loadedPlaylistId = partialPlaylist.id;

            // Each id defaults to 0, which is not a valid resource, so Resources.getStringArray
            // throws Resources.NotFoundException unless all four extras are supplied.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test; if saving is requested, savePlaylist then rejects
            // it with ERROR_SAVING after the expansion itself succeeds.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

            // A cancel that arrived earlier ends the action at once with CANCELLED_EXPANDING,
            // before any expander is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylist.id);
                return;
            } else if (null != partialPlaylist &&
                    null != (resources = getResources())) {
                expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);

                if (null != expander) {
                    String[] playlistFiles = resources.getStringArray(filesResId);
                    String[] playlistTitles = resources.getStringArray(titlesResId);
                    String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                    String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                    // The expander starts from the partial playlist's id and name, and the
                    // metadata copied here carries over into the built playlist alongside the
                    // resource tracks.
                    expander.title = partialPlaylist.title;
                    expander.info = partialPlaylist.info;
                    expander.creator = partialPlaylist.creator;
                    expander.location = partialPlaylist.location;

                    expandedPlaylist = expander.withResources(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                }
            }

            // Cancellation takes priority over a result: even when build returned a playlist, a
            // cancelled expander gives CANCELLED_EXPANDING and the static playlist is not
            // replaced.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (null != expandedPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (null != expandedPlaylist) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = expandedPlaylist;

                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }

                // The status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING,
                // so the stored status shows the save result last.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void savePlaylistAction(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist the last successful load or expand published; if there is none,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist,
                intent.getStringExtra(EXTRA_FILENAME));
    }

    /**
     * Returns the built playlist only when the file was read, not cancelled and recent enough;
     * otherwise it returns null and leaves the status as STALE, NOT_FOUND, ERROR_LOADING, or
     * LOADING after a cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader ) {
            try {
                // Read before loading, so load time does not add to the playlist's age.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // When the loader is cancelled, the status stays LOADING and null is returned;
                // when it fails without an exception, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFinished()) {
                    // With the default maximum of 86,400,000 ms, a file saved two days earlier has
                    // an age of 172,800,000 ms and becomes STALE. A negative age, from a save time
                    // later than now, is also STALE unless the maximum is zero or less.
                    long playlistAgeMilliSecs = currentMillis - loader.savedAtMillis;
                    // A non-positive maximum age accepts a playlist of any age
                    if (!(maxAgeMilliSecs <= 0 ||
                            (playlistAgeMilliSecs >= 0 &&
                                    playlistAgeMilliSecs <= maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wrapping the playlist goes into the shared field, so a cancel request during
        // the write reaches it, while onDestroy leaves it alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader ) {
            try {
                loader.save(this, filename);

                // The saved broadcast goes out only after save returns without an IOException;
                // other exceptions are not caught here.
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first so broadcasts on this thread read the new value, and commit
        // writes synchronously so that a later readStatus sees the change.
        status = playlistStatus;

        SharedPreferences sharedPref = this.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String loadedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the name of the current status, so callers set the failure status first;
        // receivers can turn it back into a constant with PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != loadedPlaylistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix for the action names and the value returned by getPrefix; the extra keys below are
     * separate literals without the Audio536375 part, so they are not built from it.
     */
    private static final String PREFIX =
            "com.Vellenia.nokiaringthone.jamandulu.Audio536375.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS";

    /**
     * Key of the status entry in the preferences file that setStatus writes and readStatus reads.
     */
    public static final String STATUS = "STATUS";

}
