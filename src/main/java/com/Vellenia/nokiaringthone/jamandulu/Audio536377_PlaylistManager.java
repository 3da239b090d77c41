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

/**
 * An IntentService that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio536377_PlaylistManager extends IntentService {

    // results are broadcast via LocalBroadcastManager
    private LocalBroadcastManager broadcastManager;

    // actions that may be received via Intent
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * getPrefix() returns a constant, so these initialisers do not depend on field order.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // keys for extra data in received and locally-broadcast intents
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // locally-broadcast actions
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +  "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +  "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // action names are prefixed with this so that they'll be unique
    public static String getPrefix() { return "com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager."; }

    // current status of the IntentService
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // flag to determine whether the service has been told to cancel
    private volatile boolean cancelRequested;

    // current playlist
    private static Playlist currentPlaylist;
    
    public Audio536377_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio536377_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // locally-broadcast actions may be sent elsewhere in the app
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an Intent to load a playlist of media.
     *
     * @param context The Context in which this receiver is running.
     * @param filename Name of the file to read.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio536377_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero is a special value for "no maximum age."
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a file and parses it into a new Playlist.
     *
     * @param filename Name of the file to read.
     * @param maxAgeMilliSecs The maximum allowable age, in milliseconds. Pass 0 for "no maximum age."
     * @return The loaded playlist if no error occurred, otherwise null.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus error = null;
            try {
                // The time is taken before load() so that the time spent reading is not counted
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, so callers still
                // see LOADING; a failed one sets ERROR_LOADING.
                if (loader.isCancelled()) {
                    // Loading has been cancelled.
                } else if(loader.isFinished()) {
                    // An error has occurred while loading.
                    error = PlaylistStatus.ERROR_LOADING;
                } else {
                    long ageMilliSecs = now - loader.savedAtMillis;
                    // Zero turns the age check off. A timestamp in the future gives a negative
                    // age, which also counts as stale. For example, with a limit of 86400000 and a
                    // file saved 172800000 ms ago, the status becomes STALE.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // If the file is too old, don't create a Playlist from it.
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before it becomes
                        // currentPlaylist and before the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            if (error != null) {
                setStatus(error);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored in the shared preferences.
     *
     * @param context The Context in which this receiver is running.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is the prefix without its trailing dot,
        // "com.Vellenia.nokiaringthone.jamandulu.Audio536377.PlaylistManager". setStatus must use
        // the same name.
        SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored string must be a PlaylistStatus name, as setStatus writes it. Any
                // other value makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the current status of the IntentService and stores it in the shared preferences.
     *
     * @param status The new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is stored so that readStatus can report it from other components without a
        // reference to this service.
        SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status after a cancellation or error.
     *
     * @param filename Name of the affected file, or null.
     * @param playlistId Id of the affected playlist, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this is called, because the broadcast carries it as the
        // reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // tasks for loading and expanding the playlist
    // references to the loader and expander are volatile so that a cancel request
    // received in onStartCommand can reach them.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Stops a running loader, unless a save is in progress, and a running expander.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader field holds the save task, so it is left alone here.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist newPlaylist = null;
           
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra gets a one-day limit, while createLoadIntent
                // always sends 0, which means no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The result is broadcast only if no cancel was flagged and neither task
                    // reports itself cancelled. Otherwise the load counts as cancelled even when a
                    // playlist was read.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is static, so it outlives this service instance
                                // and is shared with setCurrentPlaylist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // StatusListener watches for this and display error messages as appropriate.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            // Send the filename for later reference
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is copied once, so this whole request works on the same
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Zero is the default, but it is not a valid resource id. getStringArray
                    // throws Resources.NotFoundException unless all four ids are supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.createdAt = oldPlaylist.createdAt;
                                expander.author = oldPlaylist.author;
                                expander.modifiedAt = oldPlaylist.modifiedAt;
                                
                                // Build the expanded Playlist from the resource arrays.
                                newPlaylist = expander.withResources(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful expansion. On
                            // cancel or error the old playlist stays current.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // If an error occurs during the expander's run
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. It is set first so that the status is in place
                // before currentPlaylist is read.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The Playlist to save.
     * @param filename The name of the local file to write.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // An empty filename is treated like a null one. A null playlist arrives here when SAVE is
        // received before any load or expand.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving, so a cancel request also sets cancelReason on
            // a save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Send the filename for later reference
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * On a cancel request, flags the cancellation, stops the running loader and expander
     * and stops the service.
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread, so the flag is volatile. It is never reset, so every later LOAD or
                // EXPAND handled by this instance reports a cancellation.
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other requests are still
                // queued.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param playlist The new current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if a Playlist is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the stored status, not the field. A status written when work started
        // stays until the next setStatus call.
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if a Playlist is loading or expanding, false otherwise
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a Playlist is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
