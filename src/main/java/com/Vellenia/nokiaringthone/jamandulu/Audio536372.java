/*
 * Shows one audio playlist as a scrolling list with player controls, drives playback through a
 * bound AudioService, and offers per-track actions such as setting a ringtone, notification or
 * alarm sound, sharing, showing track info and managing cached downloads. The playlist is either
 * built at once from resource arrays or, when those arrays make it expandable, loaded or expanded
 * by Audio536372_PlaylistManager, which hands the result over through its static current-playlist
 * slot and announces it by local broadcast. Player broadcasts are acted on only while the player
 * holds the playlist shown here, and they keep the seek bar, time labels, title and play/pause
 * buttons in step with playback. onStart binds the player and registers three receivers, and
 * onStop unbinds, unregisters them and saves the playlist, so those receivers deliver updates only
 * between the two calls. Repeat and shuffle modes are kept in a named preferences file and copied
 * into both the shown playlist and the player.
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
 * Acts as the click listener for the player controls and as the row-click and context-menu
 * listener for PlaylistAdapter, so control clicks, row taps and row context menus are all handled
 * in this class.
 */
public class Audio536372 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and, when
     * a player is bound, with what the player is doing, off the UI thread. It reads all state
     * through its activity field, which must point at the owning activity before execute is
     * called. The Boolean result says whether any record changed, which decides whether the list
     * is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Owning activity whose playlist, services and list view the task reads and updates.
         */
        Audio536372 activity;

        /**
         * When the task is cancelled the framework calls this instead of onPostExecute, so a
         * cancelled pass leaves the list as it is; cache records already changed before the cancel
         * stay changed.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks the playlist once, stopping early if cancelled. With a bound player it also
         * rewrites playback statuses (PLAYING, STREAMING, PAUSED, STOPPED); without one it only
         * fixes the cached flag and the DOWNLOADED status against the files on disk.
         */
        @Override
        protected final Boolean doInBackground(Void... unused)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once, so the whole pass works with one consistent view of
                // them.
                boolean cacheEnabled = CachePrefs.isUsingCache();
                boolean bufferEnabled = CachePrefs.isBufferEnabled();
                if (activity.audioService != null)
                {
                    // When the player holds another playlist, AudioItem.empty() is used as the
                    // current item; isCurrentItem is acted on further down only together with
                    // playingCurrentPlaylist, so no row of this list is then treated as the
                    // playing one.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel in onStop ends a long
                    // pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        String uri;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        uri = item.uri;
                        // Computed before the cache checks because both the STOPPED reset below
                        // and the status copying at the end of the loop depend on it.
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A record flagged as cached is cleared when its file is gone or
                            // caching is switched off; for example, with cacheEnabled false every
                            // cached flag met on this pass is cleared.
                            if (cacheItem.cached)
                            {
                                boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasCachedFile)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED)
                            {
                                // A finished download that is not yet flagged becomes cached if
                                // its file exists, otherwise it falls back to NONE so the row no
                                // longer claims a download; changed is set in both cases.
                                boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if (hasCachedFile)
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                changed = true;
                            }

                            // The status comes from the cacheItem fetched at the start of this
                            // iteration.
                            CacheItem.DownloadStatus status = cacheItem.status;

                            // With buffering on, a queued item is started at once, but only if it
                            // can be downloaded and is not a live stream.
                            if (bufferEnabled && status == CacheItem.DownloadStatus.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadNow(item.uri);
                            }
                            else if (status == CacheItem.DownloadStatus.PLAYING ||
                                status == CacheItem.DownloadStatus.STREAMING)
                            {
                                // A row still marked PLAYING or STREAMING that is not the player's
                                // current item of this playlist is set to STOPPED, so a row left
                                // over from earlier playback stops showing an active state.
                                if (!playingCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's status is copied from the player: streaming gives
                        // STREAMING, other playback gives PLAYING, a pause gives PAUSED. This step
                        // runs even when the cache had no record for the uri.
                        if (playingCurrentPlaylist && isCurrentItem)
                        {
                            AudioCacheService cacheService;
                            CacheItem.DownloadStatus status;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    cacheService = activity.cacheService;
                                    status = CacheItem.DownloadStatus.STREAMING;
                                }
                                else
                                {
                                    cacheService = activity.cacheService;
                                    status = CacheItem.DownloadStatus.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                cacheService = activity.cacheService;
                                status = CacheItem.DownloadStatus.PAUSED;
                            }
                            else
                            {
                                // In any other player state the status is left as it is and
                                // changed is not set.
                                continue;
                            }
                            cacheService.setItemStatus(uri, status);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; playback statuses are left
                    // untouched because there is no player state to compare them with.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        String uri;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        uri = item.uri;

                        // Items the cache service has no record for have nothing to reconcile.
                        if (!activity.cacheService.containsItem(uri))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.cached)
                        {
                            boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                            if (!hasCachedFile)
                            {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED)
                        {
                            boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                            if (hasCachedFile)
                                activity.cacheService.setItemFlag(uri, true);
                            else
                                activity.cacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // With a playlist but no cache service nothing is reconciled, and changed stays
                // false.
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the UI thread. The whole list is redrawn because the pass may have touched
            // any row; a missing list view or adapter skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives cache-service broadcasts and takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns player broadcasts into screen updates for state changes, seek position, now-playing
     * text and errors. It is registered with the local broadcast manager in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the one shown are dropped, so playback
            // started elsewhere does not change this screen's controls; error messages from that
            // playback are dropped as well.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName;
                stateName = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATE");
                intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.State constant;
                // Enum.valueOf throws on a null or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Preparing: the new track's title is shown, the pause button replaces play,
                    // and the seek bar and time label start at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already shows the no-track text; for
                    // example "Song A" becomes "" while the no-track text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: refreshPlayerUi reads duration and position from the player and
                    // starts the once-a-second progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button comes back and the current time label starts
                    // blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their indicators follow the player;
                // recyclerView must already be set, as onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos;

                    // The same value sets the seek bar and, through TimeFormat, the current time
                    // label, so both use the player's position units.
                    pos = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                    "com.Vellenia.nokiaringthone.jamandulu.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text is blanked
                // when the player is stopped and the title is not the no-track string; for
                // example, stopped with "Song A" shown and "Song B" arriving gives "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR".equals(action))
            {
                String msg;
                msg = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
                // Error text replaces the title; a broadcast without a message leaves the title as
                // it is.
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's result actions; both the success and the error action are
     * received without any visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the results of the playlist manager service: a loaded or expanded playlist replaces
     * the one shown, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean doIt;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Decided before the playlist field is replaced: the new playlist goes to the
                // player only if the player has none or holds the playlist being replaced, so
                // other playback is not taken over.
                doIt = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes stored in preferences win over whatever the loaded file contains, so
                // the user's current choice survives a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The result is taken from the manager's static slot rather than from the intent;
                // a null slot leaves the current playlist in place.
                newPlaylist = Audio536372_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before the adapter refresh so the new list already points
                    // at the track the player is on.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Only a load is saved back here; the expansion request already asks the
                    // manager to save afterwards.
                    savePlaylist();
                    if (doIt)
                    {
                        audioService.setPlaylist(playlist);
                        // Resetting startPosition makes the next play start at the beginning of
                        // the track.
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // With the new playlist in place, a paused player gets its blinking time label
                    // back, as the Paused broadcast would have done.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead; that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean doIt;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Same order as for a load: the player check happens before the field is replaced.
                // Unlike a load, the player UI is not rebuilt and nothing is saved here.
                doIt = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio536372_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (doIt)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager left no playlist, so it does not keep
                // running after an expansion that gave nothing.
                stopRefreshAnimation();
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant; a missing extra is
                // ignored.
                String statusName = intent.getStringExtra(
                    "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error has a visible effect, stopping the spinner
                        // started by expandPlaylist; load and save errors are passed over.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio536372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Gives "audio_event": the type name lower-cased plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from a track, leaving out empty parts together with their commas and
     * appending the uri for remote items. Worked example: title "Song", no album, artist "Band",
     * year "1999" on a local file gives "Song (Band, 1999)"; a remote one with uri u gives "Song
     * (Band, 1999) u". Without a title only the uri is used and the metadata is left out.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist and year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        // Wrapped in the listening_to string; empty when nothing is known about the item, so the
        // caller shares the app's name instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    // 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getSoundTypeName(int type)
    {
        int stringId;
        switch (type)
        {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            // Request code 3 (alarm) is not a valid type here; requestStorageThen and
            // onRequestPermissionsResult translate it to 4 before calling, and any unmapped value
            // throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
     * empty template carrying the current modes and this class as owner is placed in the manager's
     * static slot first; the manager reports back with PLAYLIST_EXPANDED or an ERROR broadcast,
     * and the request asks for the expanded list to be saved to the playlist file.
     */
    private void expandPlaylist()
    {
        Intent intent;

        intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio536372_PlaylistManager.class);

        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.path = "Audio536372/playlist_975565_417767_536372";
        e.source = Playlist.PlaylistSource.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = getRepeatMode();
        e.ownerClassName = getClass().getName();
        // The template goes into the same static slot that the PLAYLIST_EXPANDED handler later
        // reads the result from.
        Audio536372_PlaylistManager.setCurrentPlaylist(e.build());

        // Resource ids, not the arrays themselves, are sent; the four arrays are the ones onCreate
        // uses to build a non-expandable playlist directly.
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio536372_track_files);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio536372_track_titles);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536372_track_descriptions);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536372_track_types);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
                "Audio536372_playlist.json");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion ERROR arrives.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position and then handles a pending auto-play. It may run before the player is
     * bound; in that case auto-play is left to the service connection.
     */
    private void refreshAdapter()
    {
        SharedPreferences prefs;
        int top;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio536372));
        }
        else
        {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The row index saved by savePlaybackState; 0 when nothing was saved.
            top = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }

        if (playlist != null && audioService != null)
        {
            // An auto-play request from the launching intent plays when the player is stopped, or
            // paused on a different playlist, and it is consumed either way. For example, a player
            // busy playing another playlist keeps playing and the request is dropped.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without auto-play, playing from the first track happens only when
                // startFromBeginning was set, under the same player conditions.
                if (!startFromBeginning)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            startFromBeginning = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, while getPreferences holds this activity's
     * list position and player state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, OFF when nothing is stored; valueOf throws
     * on a stored name that matches no constant. The playlist and player fallbacks are reached
     * only when no preferences object is available, because valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String modeName;
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String modeName;
            modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index to this
     * activity's preferences. Nothing is saved when the list has no layout manager yet. commit
     * writes synchronously, so the values are stored by the time onPause returns.
     */
    private void savePlaybackState()
    {
        int top;
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;

        if (layoutManager != null)
        {
            top = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead so the
            // restore scrolls to the top.
            if (top == -1)
                top = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", top);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is bound and holds a playlist that isSameAs the one shown; many UI
     * updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A device whose telephony service reports PHONE_TYPE_NONE counts as having no phone; a
     * missing TelephonyManager is treated as a phone being present.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that a track can become a system sound and hands the work to SetRingtoneService; type
     * is 1 for ringtone, 2 for notification or 4 for alarm. Each failed check shows a toast and
     * returns: no mounted external storage, a live stream, a ringtone on a device without phone
     * service, a bad index or a missing playlist.
     */
    private void setSystemSound(int trackIndex, int type)
    {
        AudioItem item = null;

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need a phone; notification and alarm sounds pass this check on
                // such devices.
                if (!hasPhoneService() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist's folder and the type travel as extras; the service's
                // result actions are received by SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes itemIndex current in the playlist, gives the playlist to the player and sends a play
     * request for that index. The item is looked up through the adapter, so nothing plays before
     * refreshAdapter has created it, and recyclerView must be set. When audioService is null
     * nothing is sent.
     */
    private void playTrack(final int itemIndex)
    {
        PlaylistAdapter adapter;

        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // startPosition 0 makes the chosen track start at its beginning.
                audioService.setContinuePlayback(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Forgetting the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When the connection has dropped, the player is bound again with the same intent
                // and refreshPlayerUi then runs from onServiceConnected; otherwise the controls
                // are refreshed at once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still keeps the
     * latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The view is looked up once and cached; a null result is retried on the next call.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same caching as setCurrentTimeText, for the total time label.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Looks up the seek bar if onStop has cleared it, then sets it and the time label to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the seek bar, time labels, title and play/pause buttons from the player. When the
     * player holds this playlist the bar is enabled with the track's duration as its range and the
     * progress loop starts if playing; otherwise the controls are reset to the no-track state.
     */
    private void refreshPlayerUi()
    {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int pos, duration;

                    seekBar.setMax(audioService.getDuration());

                    // The player's title replaces the shown text only when no title has been shown
                    // yet or it is the no-track text, so an error message already on screen is
                    // kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    pos = audioService.getPosition();
                    // -1 from the player means the position is unknown, shown as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // Same -1 rule for the duration.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the progress loop, which reschedules itself every 1000 ms while
                        // the player is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Re-attached on each refresh. Only drags by the user seek, and only while this
                // playlist is playing; the time label follows the drag whenever the player is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Also taken when the player is not bound; the list is redrawn so row indicators
                // match the reset state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the player holds this playlist;
     * otherwise the reverse. Example: playing true while another playlist plays still shows the
     * play button.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean doIt = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (doIt)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (doIt)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only once the current time view has been found, and then makes the label visible so it
     * is not left hidden mid-blink; before setCurrentTimeText has run once the blinker is not
     * stopped.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the stored modes, not the playlist's own fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Puts the current playlist into the manager's static slot and asks the manager to write it to
     * the playlist file; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.SAVE",
                null, this, Audio536372_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
                "Audio536372_playlist.json");
        Audio536372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver turns the latter into an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.action.LOAD",
                null, this, Audio536372_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
                "Audio536372_playlist.json");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // When the refresh item is not available yet, remember to start once it is
    private void startRefreshAnimation()
    {
        // The flag stays true only while the menu item is missing; onCreateOptionsMenu sees it and
        // starts the spinner once the item exists.
        refreshSpinning = true;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clearing the action view puts the plain refresh icon back; the flag is cleared even
        // without an item so a later menu does not start a spinner.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Hands newPlaylist to the player, first moving its current index to the track the player is
     * on. Both callers assign the field before calling, so playlist and newPlaylist are the same
     * here. When the player's playlist neither matches it nor isSameAs newPlaylist, the method
     * returns without touching the player. Example: the player's index 3 holds X but it plays Y,
     * and Y sits at 5 in newPlaylist, so newPlaylist's index becomes 5.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player's state is copied even when the playlists match, so the player state
                // that savePlaybackState stores reflects actual playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Records the sound request and asks whether to open the system screen for granting
     * WRITE_SETTINGS. OK starts that screen and onActivityResult continues the request; the cancel
     * button, cancelling the dialog or any other button clears the pending request.
     */
    private void requestSettingsThen(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Vellenia.nokiaringthone.jamandulu"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Continues a sound request once storage permission is in place. If it is missing, either a
     * rationale dialog or the system prompt is shown with the request type as the permission
     * request code, and onRequestPermissionsResult finishes the job. With the permission granted
     * the request runs at once, mapping request codes 1, 2 and 3 to sound types 1, 2 and 4, and
     * the pending values are cleared.
     */
    private void requestStorageThen(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio536372.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            // The pending values stay set here; onRequestPermissionsResult or the dialog's cancel
            // path clears them.
            return;
        }

        switch (requestType)
        {
            case REQUEST_CODE_SET_RINGTONE:
                setSystemSound(trackIndex, 1);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setSystemSound(trackIndex, 2);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setSystemSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    // -1 means: take the color from the toolbar theme
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // If no toolbar theme resolves, iconColor keeps its previous value, which is the field
            // default on the first call.
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }
        // The inactive color used for modes that are off starts as iconColor and is replaced by
        // the theme's secondary color derived from it when a toolbar theme exists.
        inactiveIconColor = iconColor;

        {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0)
                inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), iconColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive color; updateRepeatIcon and updateShuffleIcon
        // later give an active mode iconColor.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);
    }

    /**
     * One listener serves both buttons, so it must switch on its which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Reuses one Toast, so repeated mode changes update a single toast; an empty or null message
     * shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the player, the playlist, the icon and the stored preference, in
     * that order, and shows message as a toast when it is not empty; the menu paths pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in iconColor,
     * and ALL_TRACKS the repeat icon in iconColor, so OFF and ALL_TRACKS differ only by color.
     * Without the view nothing happens.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int imageId;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = iconColor;
                    break;
                default:
                    imageId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the shown playlist and on the player's playlist and reshuffles both
     * when shuffle is turned on. The player's playlist is not shuffled a second time when
     * hasSameTracks reports it matches the shown one. Turning shuffle off reorders nothing here;
     * the mode is then saved and announced as for repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle on keeps the drawable already shown and only switches to iconColor; shuffle off sets
     * the shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int imageId;
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageId = R.drawable.ic_shuffle_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    imageId = R.drawable.ic_shuffle_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(imageId));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer bound to an item, are ignored; otherwise
     * the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also needs phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent i;
        // The item id is the row position set when the menu was built; an id of -1 is passed to
        // the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        i = null;

        // Groups that break out of the switch are logged; the others return directly
        switch (item.getGroupId())
        {
            // Track info: the item is stored and the progress dialog opened; onPrepareDialog then
            // starts the fetch whose result fills the info dialog.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }
            // Set as ringtone: first the write-settings grant, then storage permission, then
            // setSystemSound with type 1; each step can stop for a prompt and resume later from
            // the pending request fields.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThen(REQUEST_CODE_SET_RINGTONE, position);
                    else
                        requestSettingsThen(REQUEST_CODE_SET_RINGTONE, position);
                }
                return true;
            }
            // Same flow as the ringtone case, ending in sound type 2.
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThen(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    else
                        requestSettingsThen(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                }
                return true;
            }
            // Same flow again; request code 3 ends in sound type 4.
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThen(REQUEST_CODE_SET_ALARM_SOUND, position);
                    else
                        requestSettingsThen(REQUEST_CODE_SET_ALARM_SOUND, position);
                }
                return true;
            }
            // Share: describeTrack's text, or a line naming the app when the item has neither
            // title nor uri; an error toast when the item or the playlist is missing.
            case 4:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = describeTrack(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId))
                                    : text;
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                return true;
            }
            // Download, then play: builds a PendingIntent that later asks AudioService to play
            // this position, carrying the playlist id, the manager prefix and a pending load
            // intent for the playlist file, and hands it to the cache service, either bound or
            // started by intent. Live streams and items that cannot be downloaded are skipped.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId, so it is not merged with an earlier one that has
                        // an equal intent.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio536372_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio536372_PlaylistManager.buildLoadIntent(this,
                                "Audio536372_playlist.json");
                        playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent autoStartIntent;
                                autoStartIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoStartIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI",
                                        audioItem.uri);
                                autoStartIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY",
                                        true);
                                autoStartIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(autoStartIntent);
                            }
                            // Breaks out to the code after the switch, as groups 14 and 15 do; the
                            // toast below covers a null PendingIntent.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download without playing: downloadNow on the bound cache service, otherwise a
            // DOWNLOAD intent with AUTOPLAY false that starts it. Live streams and items that
            // cannot be downloaded are ignored.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadNow(audioItem.uri);
                            return true;
                        }
                        Intent autoStartIntent;
                        autoStartIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        autoStartIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI",
                                audioItem.uri);
                        autoStartIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY",
                                false);
                        startService(autoStartIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both play the chosen row, like a row tap.
            case 14:
            case 15:
            {
                playTrack(position);
                break;
            }
            // Pause is sent only when this row is the current track of the playlist the player
            // holds; for any other row the item does nothing.
            case 16:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            // Same check as for pause, sending stop instead.
            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            // Resets a track's saved progress. For the player's current track it also seeks to 0
            // and resets the stored progress when the cache service is bound; for other rows only
            // the stored progress is reset, which needs the cache service. The list is redrawn
            // when anything changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // that starts it.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent;
                        deleteIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            // Groups not listed go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Handles the control buttons. Prev and next go to the player while it holds this playlist;
     * otherwise they only move the playlist's current index and redraw the list. The shuffle
     * button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        Intent i;
        int id;

        if (view == null)
            return;

        id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the shown playlist to the player first, so it plays this list even if
                // the player held another, starting at the playlist's current index, or 0 without
                // a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                i = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                i = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode;
            repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.check(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the write-settings screen the grant is read from Settings rather than from
     * resultCode; a pending request continues with storage permission only when both pending
     * values are set, and a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    requestStorageThen(pendingRequestType, pendingRequestTrack);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the screen in order: controls stub, button listeners, list, saved state, then the
     * playlist. The playlist is loaded from the saved file or expanded when its resources are
     * expandable, built at once otherwise, and left to the manager when a load or expansion is
     * already running. Theme colors come last because applyThemeColors looks up the control views
     * inflated above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio536372_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep the id it declares for itself.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler; the following lines use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // trackInfoPending is true when the info dialog was open or a fetch was still running
            // when state was saved; the saved item is present only during a fetch.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the player is bound.
            if (statusText != null)
                setTrackTitle(statusText);
            // A spinner that was running is replayed by onCreateOptionsMenu when the refresh item
            // is kept.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a track index here is played by refreshAdapter or
            // onServiceConnected, whichever runs with the player bound first, and then reset.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // A load or expansion already running is not started again; its broadcast delivers the
        // playlist.
        if (!Audio536372_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio536372_track_types,
                    R.array.Audio536372_track_files);
            if (playlistExpandable)
            {
                // The refresh menu item is offered only for expandable playlists.
                needRefreshAction = true;
                // Skip the cache age limit while track info is being shown or fetched
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.path = "Audio536372/playlist_975565_417767_536372";
                Playlist.PlaylistExpander loaded = e.fromResources(this, R.array.Audio536372_track_files,
                        R.array.Audio536372_track_titles,
                        R.array.Audio536372_track_descriptions,
                        R.array.Audio536372_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // Built synchronously from the resource arrays, so the list fills at once; it is
                // offered to the player in onServiceConnected.
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; a restored instance keeps the flags saved with its state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio536372_track_types, R.array.Audio536372_track_files);
            }
            // Resumes the spinner for an expansion started by an earlier instance.
            if (Audio536372_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies new ones.
        applyThemeColors(-1);
    }

    /**
     * SHOW_TRACK_INFO_DIALOG holds the info layout, kept in trackInfoView so onPrepareDialog can
     * fill it, and its OK button and cancel both clear showingTrackInfo. GET_TRACK_INFO_DIALOG is
     * an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog drops the cached dialog, so the next track-info request
                            // creates and prepares a fresh one.
                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * The share action becomes an always-visible icon when enabled and is removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and stops blinking before the superclass tears down; the player
     * reference is dropped here while the binding was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        stopBlinking();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Repeat items count as
     * handled only when a playlist exists; the shuffle items change the mode but report false, so
     * the superclass handles them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // Share text is built from the player when a track is prepared, from the
                // playlist's current track otherwise, and falls back to a line naming the app when
                // both give nothing.
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getTrackTitle();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // Remote items add their uri after the title, as describeTrack does.
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground;
     * configChanging is cleared here and set again in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text together
     * when the value is empty. For the progress dialog, starts the fetch for trackInfoItem,
     * choosing live-stream metadata, asset tags or url tags. Dialog removals are posted to the
     * handler rather than done inside this callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG)
        {
            // Filled only when showingTrackInfo is set and the layout has been inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text's height is
                        // known; it restores the offset saved across recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams take the metadata path instead of tag reading.
                if (item.type.isLiveStream())
                {
                    // lastBadHtml holds the uri of the last stream whose metadata came back null.
                    // For that uri the lookup is skipped and the dialog opens with empty metadata,
                    // so a failing stream is not queried again on each request.
                    if (differsFromLastHtml(item.uri))
                    {
                        trackInfoItem = item;
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(
                            new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            });
                        trackInfoTask = metadataTask;
                        // The listener delivers the result through showTrackInfo, which posts to
                        // the handler.
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                TrackTagsListener tagsListener = new TrackTagsListener() {
                    @Override
                    public void onTagsLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        // A tag title wins; an empty one falls back to the playlist title.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO_DIALOG);
                    }
                };
                if (item.isAsset())
                {
                    AssetTagsTask assetTask = new AssetTagsTask(tagsListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are looked up under the playlist folder when there is one. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A dialog
                        // restored while the playlist still loads opens the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened the dialog still opens, with the
                        // playlist's title and description and no tags; the switch is posted so
                        // removeDialog runs after this callback.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    updateTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its uri.
                UrlTagsTask urlTask = new UrlTagsTask(tagsListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, as after a cancelled fetch, the empty progress dialog is
            // removed on a later turn of the message loop.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; OFF, and any mode not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the sound request types, so 1, 2 and 3 map to sound types 1, 2 and 4 for
     * the track in pendingRequestTrack. A denied or empty result does nothing, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingRequestTrack, 1);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingRequestTrack, 2);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingRequestTrack, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed according to the state
     * the manager recorded: EXPANDED expands again, SAVED reloads the file with the same 86400000
     * ms limit onCreate uses, and other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio536372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents and scroll offset, the spinner and playlist flags and
     * the title text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while its fetch runs, and its presence on restore tells onCreate
        // a fetch was pending.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live view only while the info dialog shows;
                // otherwise the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is already requested, then registers the three receivers
     * and refreshes the controls. Each receiver is created only when its field is null, so a
     * second onStart without onStop does not register it twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection then syncs
            // playlists and handles auto-play.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshed here because broadcasts sent while stopped were not received.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the receivers and forgets cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio536372_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that was requested but has not connected yet is unbound too, so the connection
        // does not arrive after stop.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again next time, and a null seekBar ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar as it is; a text color of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Contents of the track info dialog, filled by the tag and metadata callbacks and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's text, restored after recreation.
     */
    int trackInfoScrollY;

    private static boolean sFirstRun = true;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * True when the refresh spinner was requested before the refresh menu item existed.
     */
    private boolean refreshSpinning;
    /**
     * True while the info dialog is meant to be open; saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose metadata lookup gave null; volatile, so a write is seen by
     * any thread that later reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding; decides whether the
     * playlist is loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi pendingTask;

    /**
     * When set, the first track plays once the player is bound; onCreate clears it.
     */
    private boolean startFromBeginning;
    private MenuItem refreshItem;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The running tag or metadata fetch, cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    BackgroundTask trackInfoTask;

    private CacheSyncTask cacheTask;
    /**
     * Last text given to setTrackTitle, compared with the no-track string and saved with the
     * instance.
     */
    private String statusText;
    private SeekBar seekBar;

    /**
     * Track index to play on start; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown; onServiceConnected may swap it for the player's own instance when isSameAs
     * matches, and both then share one object.
     */
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop;
     * serviceBindRequested is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Player reference, set on connect and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Cache service, null until cacheConnection connects; several actions fall back to start
     * intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Feature switches for the context menu entries and the share icon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    int appLabelId = -1;
    /**
     * Active and inactive icon colors, replaced by applyThemeColors.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Sound request waiting for a permission answer; -1 in both means none.
     */
    private int pendingRequestTrack = -1;
    private int pendingRequestType = -1;

    /**
     * These codes double as permission request codes and map to sound types 1, 2 and 4.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, a separate number space from the request codes above.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * On connect: refresh the controls, resume blinking for a paused player, then sync playlists.
     * A player holding a non-empty playlist that isSameAs the shown one lends its instance to the
     * list; a player with no playlist or an empty one receives the shown one; a player with
     * another non-empty playlist keeps it. Auto-play, or play from the first track, runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service instance, read once here.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // Unlike refreshAdapter, this plays the requested track without checking what the
                // player is doing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Sets the cache service's current file, then merges this activity's own cache file
            // into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio536372_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A pending cache task is dropped with the connection.
            pendingTask = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Flips the label between visible and invisible on each tick; without a current time view
        // the state does not change.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player's position once a second while it plays; -1 passes -1 to the bar and shows
     * 0:00 on the label. The loop ends when the player stops playing or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // The steps of the earlier track info listeners (TagsListener, PlainInfoRunnable), as the
    // inline code takes them.
    void resetTrackState()
    {
        trackInfoTask = null;
    }

    void prepareTrackDialog()
    {
        trackInfoItem = null;
    }

    void applyTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null uri gives false, so such a
     * stream goes straight to empty metadata.
     */
    private boolean differsFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A record counts as cached only with a bound cache service, a non-empty file name and an
     * existing file at the path the service gives for it.
     */
    private boolean hasCachedFile(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 &&
                new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. Metadata other than the object
     * ShoutcastMetadata.empty() returns, compared by identity, adds the song title under the
     * stream title after a blank line, plus a five-line status block. Example: title "Radio" and
     * song "Tune" give "Radio", a blank line, then "Tune". Artist, album and year are cleared.
     */
    private void updateTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != ShoutcastMetadata.empty())
        {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                ? (item.title + eol + eol + metadata.getSongTitle()) : item.title;
            // The status line reads online for any non-zero status value and offline for 0.
            shoutcast = new StringBuilder()
                .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(eol)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                .append(eol)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(eol)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(eol)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the metadata listener and for a stream already known to fail. It drops the fetch
     * markers at once and posts the dialog switch to the handler, so it runs on the UI thread
     * after onPrepareDialog has returned. A null metadata result stores the uri in lastBadHtml so
     * the next request for it skips the lookup.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    updateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    if (metadata == null)
                        lastBadHtml = item.uri;
                }
            });
        }
    }
}
