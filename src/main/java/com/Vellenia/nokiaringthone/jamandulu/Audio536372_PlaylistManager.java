/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread
 * and reports each outcome by local broadcast. Each job records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so static helpers can query it without the
 * service instance. A static current playlist links the jobs. LOAD sets it, EXPAND builds a new
 * playlist from it plus string-array resources and replaces it, and SAVE writes it out. A CANCEL
 * intent is caught in onStartCommand on the main thread. It flags the running loader or expander,
 * and the worker checks those flags after each step.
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

public class Audio536372_PlaylistManager extends IntentService
{

    /**
     * The in-memory status starts as UNKNOWN. The persisted status keeps its last value until the
     * first setStatus call.
     */
    public Audio536372_PlaylistManager()
    {
        super("Audio536372_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
     * accepts a playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.LOAD", null, context, Audio536372_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only on success, otherwise null with status set to NOT_FOUND,
     * ERROR_LOADING or STALE. A cancelled load also returns null but leaves the status unchanged.
     * The loader is kept in a field so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // Holds the current time until the saved timestamp is subtracted below, turning it
                // into the playlist's age.
                long age = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves status as LOADING and the caller's cancellation check
                // decides what is broadcast; a file that holds no list is a load error.
                if (loader.isCancelled() || loader.isFinished())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A negative age means a save time in the future, which also counts as stale.
                age -= loader.savedAtMillis;
                // A positive maximum age rejects playlists saved too long ago
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it as
                // current and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call by any instance,
     * including one no longer running. UNKNOWN means nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            if (sharedpreferences.contains("STATUS"))
            {
                // A stored string that is not a PlaylistStatus name makes valueOf throw
                // IllegalArgumentException.
                return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playliststatus;
    }

    /**
     * Matches the start of the action and broadcast names and the preferences file name. The extra
     * keys use a shorter prefix without the Audio536372 part.
     */
    public static String getPrefix()
    {
        return "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE intent works from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. The status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(intent);
                // Returning here skips the shared failure handling below. Every other path,
                // including an IOException, ends in ERROR_SAVING.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a static readStatus call made right after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of error or cancellation
     * occurred. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class goes through it and
        // so stays inside the app's process.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Pending work is cancelled when the service is destroyed, but a loader is left alone
        // while the status is SAVING, so a save already underway is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents are ignored without changing the status.
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day. buildLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over the result. Even a playlist that loaded is
                // discarded and reported as CANCELLED_LOADING through the error broadcast.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current before receivers hear of it, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(broadcastIntent);
                return;
            }
            // A missing or empty filename never reaches the loader and is reported as
            // ERROR_LOADING.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND depends on a current playlist set by an earlier LOAD or by
            // setCurrentPlaylist. Without one, it fails at once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The source id is captured now because currentPlaylist is replaced on success, and
            // the cancellation and error broadcasts must name the source.
            String playlistId = sourcePlaylist.id;
            // All four array resource ids are expected. A missing extra gives 0, which is not a
            // valid resource id, and getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Saving after the expand is considered only when the filename is not the empty
            // string. A null filename still reads the flag, and savePlaylist then reports
            // ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            } else
            {
                saveAfterExpanding = false;
            }
            Playlist playlist;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else
            if (sourcePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Stored in a field so onStartCommand and onDestroy can cancel it from the
                    // main thread while build runs.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source's descriptive metadata; only the
                        // tracks come from the resource arrays.
                        expander.description = sourcePlaylist.description;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.author = sourcePlaylist.author;
                        expander.genre = sourcePlaylist.genre;
                        playlist = expander.withResources(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
            } else
            {
                playlist = null;
            }
            // Checked after build, so a cancel that arrives during the expand discards the result
            // and reports CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the expanded playlist first; the current playlist is
                // replaced and PLAYLIST_EXPANDED is broadcast afterwards.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding)
                {
                    // The save uses the expanded playlist, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so the cancel flags are set while a
        // job on the worker thread is still running rather than after it ends.
        if (intent != null && "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Requests the service to stop; onDestroy then cancels whatever loader or expander is
            // still active.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread in onStartCommand and onDestroy and read
     * on the worker thread in onHandleIntent, so each side sees the other's latest value.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcast;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
