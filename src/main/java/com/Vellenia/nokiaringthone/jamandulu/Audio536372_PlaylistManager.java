package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Status is mirrored
 * to SharedPreferences so the static readers can see it from other components.
 */
public class Audio536372_PlaylistManager extends IntentService
{

    public Audio536372_PlaylistManager()
    {
        super("Audio536372_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent buildLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.LOAD", null, context, Audio536372_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, stale, missing or unreadable files; each case except cancel or
     * finish records its own status.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loader = new com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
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
                // l1 becomes the playlist's age. A negative age means a save time in the future,
                // which also counts as stale.
                l1 -= loader.savedAtMillis;
                // A positive maximum age rejects playlists saved too long ago
                if (l > 0L && (l1 < 0L || l1 > l))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Stored names must match PlaylistStatus constants exactly. valueOf throws on any unknown
     * name, so renaming a constant breaks values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            if (sharedpreferences.contains("STATUS"))
            {
                return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playliststatus;
    }

    public static String getPrefix()
    {
        return "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips saving and goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", s);
                localBroadcast.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so setStatus must run before this call.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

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
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is not cancelled while status is SAVING. Other loader work and any
     * running or pending expansion are cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.cancelReason = com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistLoader.CancelReason.CANCELLED;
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
        // A restarted service can deliver a null intent; it is ignored.
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 0x5265c00 ms, that is 86,400,000. buildLoadIntent
            // always sends 0.
            long l = intent.getLongExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, l);
                // Cancellation is checked after loading, so a CANCEL that arrives mid-load
                // discards even a playlist that loaded successfully.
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
                        Intent intent1 = new Intent();
                        intent1.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        intent1.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
                        intent1.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcast.sendBroadcast(intent1);
                    }
                    return;
                }
                Intent intent1 = new Intent();
                intent1.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                // The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                intent1.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(intent1);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD or expansion; with none it
            // fails at once.
            Playlist playlist1 = currentPlaylist;
            if (playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s = playlist1.id;
            // These extras must name string-array resources, and 0 is the value used when one is
            // absent.
            int filesResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s1 = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
            boolean flag;
            // A null filename still reads the save flag; saving then ends in ERROR_SAVING.
            if (!"".equals(s1))
            {
                flag = intent.getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            } else
            {
                flag = false;
            }
            Playlist playlist;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist1.id);
                return;
            } else
            if (playlist1 != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    expander = new com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                    if (expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistExpander playlistexpander = expander;
                        playlistexpander.description = playlist1.description;
                        playlistexpander.artwork = playlist1.artwork;
                        playlistexpander.author = playlist1.author;
                        playlistexpander.genre = playlist1.genre;
                        playlist = playlistexpander.withResources(files, titles, descriptions, trackTypes).build();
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
            // The expander can be cancelled from onStartCommand while build runs on this thread.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s);
                return;
            }
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    intent1.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcast.sendBroadcast(intent1);
                }
                if (flag)
                {
                    savePlaylist(playlist, s1);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s);
            }
            return;
        }
        if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself; it runs on the playlist held at this moment.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // onStartCommand runs on the main thread before the intent is queued. So CANCEL takes
        // effect at once, even while another intent is still being handled.
        if (intent != null && "com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelReason = com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the main thread writes them while the worker thread reads
     * them.
     */
    private volatile boolean cancelled;
    private volatile com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcast;
    private volatile com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
