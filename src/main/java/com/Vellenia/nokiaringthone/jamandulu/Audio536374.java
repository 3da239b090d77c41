/*
 * Runs a screen for one audio playlist. It shows the tracks in a RecyclerView and sends play,
 * pause, stop, next, previous, shuffle and repeat requests to a bound AudioService. Loading,
 * expanding and saving the list go to Audio536374_PlaylistManager as service intents, and the
 * results come back as local broadcasts that PlaylistManagerReceiver handles. Player state comes
 * back the same way through AudioServiceReceiver, which moves the seek bar, time texts, title and
 * play/pause buttons. onStart binds the player service and registers three receivers, and onStop
 * saves an expandable list, unbinds and unregisters them. Repeat and shuffle modes persist in a
 * named SharedPreferences file, and context-menu entries set a track as a system sound, show its
 * metadata or share it.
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
import android.text.format.DateUtils;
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

public class Audio536374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Checks each playlist item's cache record against the files on disk and against what the
     * service is playing, on a background thread. It returns true when any record changed, so
     * onPostExecute redraws the list only then. The activity field must be set before execute,
     * because doInBackground reads activity.playlist and activity.cacheService straight away.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio536374 activity;
        
        @Override
        protected final Object doInBackground (Object[] args) {
            boolean cachedChanged = false;
            
            // Without both a playlist and the cache service nothing is checked, the result is
            // false and no redraw follows.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run. Cache use decides whether an on-disk file
                // counts as a valid cached copy, and cache write decides whether queued downloads
                // are restarted below.
                boolean allowCacheUse = CachePrefs.isUsingCache();
                boolean allowCacheWrite = CachePrefs.isBufferEnabled();
                
                if (activity.audioService != null) {
                    // The service's current item only counts when the service holds this same
                    // list. Otherwise an empty item is used, which item.matches compares against
                    // for every row.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    
                    // The loop also stops when the task is cancelled, as onStop does. The change
                    // flag computed so far is still returned, but onPostExecute ignores it after a
                    // cancel.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                    
                        String url = item.uri;
                        boolean isCurrent = item.matches(current);
                        
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cache = activity.cacheService.getCacheItem(url);
                            
                            // An item marked cached loses the mark when cache use is switched off
                            // or isCachedFileAvailable finds no file. For example, a deleted cache
                            // file turns cached from true to false and sets the change flag.
                            if (cache.cached) {
                                boolean validExternal = (allowCacheUse && activity.isCachedFileAvailable(cache.fileName));
                                
                                if (!validExternal) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cachedChanged = true;
                                }
                            } else if (cache.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                // A finished download that is not yet marked cached becomes cached
                                // when its file exists and cache use is on. Otherwise its status
                                // drops back to NONE. Both outcomes count as a change.
                                boolean validExternal = (allowCacheUse && activity.isCachedFileAvailable(cache.fileName));
                                
                                if (validExternal)  // cached external
                                    activity.cacheService.setItemFlag(url, true);
                                else    // invalid cache
                                    activity.cacheService.setItemStatus(url, CacheItem.DownloadStatus.NONE);
                                
                                cachedChanged = true;
                            }
                            
                            // status is read from the CacheItem fetched at the start of this
                            // iteration, before the set calls above.
                            CacheItem.DownloadStatus status = cache.status;
                            
                            // Queued downloads restart only when cache writes are allowed, and
                            // only for items that are downloadable and not live streams.
                            if (allowCacheWrite && status == CacheItem.DownloadStatus.QUEUED) {
                                // resume queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadNow(item.uri);
                            } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) && (!currentPlaylist || !isCurrent)) {
                                // A record still marked PLAYING or STREAMING for an item the
                                // service is not playing from this list is set to STOPPED, so at
                                // most the current item shows a playing status.
                                activity.cacheService.setItemStatus(url, CacheItem.DownloadStatus.STOPPED);
                                cachedChanged = true;
                            }
                        }
                        
                        // The current item's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other player state, continue skips
                        // the change flag for this item.
                        if (currentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(url, CacheItem.DownloadStatus.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.DownloadStatus.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.DownloadStatus.PAUSED);
                            } else {
                                continue;
                            }
                            
                            cachedChanged = true;
                        }
                    }
                } else {
                    // Without the player service only the on-disk checks run. There is no current
                    // item, so playing statuses are not touched.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                    
                        String url = item.uri;
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cache = activity.cacheService.getCacheItem(url);
                            boolean validExternal = false;
                            
                            if (cache.cached) {
                                validExternal = (allowCacheUse && activity.isCachedFileAvailable(cache.fileName));
                                
                                if (!validExternal) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cachedChanged = true;
                                }
                            } else if (cache.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                validExternal = (allowCacheUse && activity.isCachedFileAvailable(cache.fileName));
                                
                                if (validExternal)  // cached external
                                    activity.cacheService.setItemFlag(url, true);
                                else    // invalid cache
                                    activity.cacheService.setItemStatus(url, CacheItem.DownloadStatus.NONE);
                                
                                cachedChanged = true;
                            }
                        }
                    }
                }
            }
            
            // The raw AsyncTask boxes this to a Boolean, and onPostExecute unboxes it with a cast.
            return cachedChanged;
        }
        
        @Override
        protected final void onCancelled () {
        }
        
        @Override
        protected final void onPostExecute (Object result) {
            boolean cachedChanged = (Boolean) result;
            
            // The redraw is skipped after a cancel and when no record changed.
            if (!isCancelled() && cachedChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the shown one
     * and is handed to the service, a missing saved list starts an expansion, and an expansion
     * error stops the refresh spinner. PLAYLIST_SAVED is received and needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaying;
            
            if ("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list
                // yet or holds the same list as the one shown, and it decides below whether the
                // service moves to the new list. For example, a null service list gives true, and
                // a different list gives false, so the service keeps its own list.
                currentPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                
                // The stored modes are read first and copied onto the new list, so the loaded list
                // follows the user's current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static getPlaylist, not through the
                // broadcast intent.
                Playlist newList = Audio536374_PlaylistManager.getPlaylist();
                
                // A null list leaves the shown list and the UI unchanged.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // playlist already points at the new list here. attachPlaylist also compares
                    // the service's list with playlist, so that comparison sees the new list too.
                    attachPlaylist(playlist);
                    
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves at once. The expanded branch leaves saving to
                    // the SAVE_AFTER_EXPANDING request that expandPlaylist sends.
                    savePlaylist();
                    
                    // keep the service on this list if it was playing it
                    if (currentPlaying) {
                        // attachPlaylist has already done this when the service exists. Repeating
                        // it leaves the service on this list with a start position of 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // Reconnects the seek bar, times and title to the service for the new list.
                    rewirePlaybackUi();
                    
                    // If the service is paused on this list, the time text starts blinking again
                    // after the controls were rebuilt.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved list, so expand one
                expandPlaylist();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without savePlaylist and without rewiring the
                // controls.
                currentPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio536374_PlaylistManager.getPlaylist();
                
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    attachPlaylist(playlist);
                    
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // keep the service on this list if it was playing it
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // always remove the "refresh" icon
                hideRefreshItem();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra skips the switch.
                String statusName = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, and the exception leaves onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion changes the UI: it stops the spinner that
                            // expandPlaylist started.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }
    
    /**
     * Applies the player service's broadcasts to the controls. Every broadcast is dropped while
     * the service holds a different list, so playback from another list never moves this screen's
     * seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaying = isPlayingCurrent();
            
            if (!currentPlaying)
                return;
            
            if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATE");
                intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.State status = AudioService.State.valueOf(stateName);
                
                switch (status) {
                    case Stopped:
                        // onStop drops the seekBar reference, so a Stopped broadcast that arrives
                        // before rewirePlaybackUi runs looks the bar up again.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        
                        // The title is blanked unless it already reads the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While a track is being prepared, its title is shown, the pause button
                    // replaces play and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlink();
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // rewirePlaybackUi sets the bar maximum from the duration and posts
                        // progressUpdater, which keeps moving the bar while the service plays.
                        rewirePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        
                        // A paused track makes the current time blink until a later state calls
                        // stopBlink.
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                
                // Every state change redraws the rows so each row's play state follows the
                // service. recyclerView is set in onCreate, which runs before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0, shown as the start of the track.
                    int value = intent.getIntExtra("com.Vellenia.nokiaringthone.jamandulu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormat.format(value));
                }
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no-track, in which
                // case the new text is shown.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                
                setTrackTitle(text);
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A null message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick (int position) {
        if (position >= 0) {
            playTrack(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
     * after checks that each end in a toast on failure. External storage must be mounted, a
     * playlist and valid index must exist, the item must not be a live stream, and a ringtone
     * needs telephony. getSoundTypeLabel throws for any type other than the three RingtoneManager
     * constants.
     */
    private void setTrackAsSound (int position, int type) {
    	// Despite its name, this variable holds the storage state string, which is compared with
    	// MEDIA_MOUNTED.
    	String extStorageDirectory = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(extStorageDirectory)) {
            // Null when there is no playlist or the index is outside the list. The checks below
            // turn each case into its own toast.
            AudioItem item = (playlist != null ? playlist.isValidIndex(position) ? playlist.getItem(position) : null : null);
            if (playlist != null) {
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Records the pending request, then asks the user to open the system write-settings screen.
     * The result returns to onActivityResult with code 50, which continues through saveTrackAs.
     * Cancel, back or dismissal resets both pending values to -1.
     */
    private void requestWriteSettings (int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrack = position;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                // positive button
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.Vellenia.nokiaringthone.jamandulu"));
                                // 50 is the request code that onActivityResult handles.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                // cancel button
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                });
    }
    
    /**
     * Request types 1, 2 and 3 map to ringtone, notification and alarm. With the storage
     * permission already granted, the sound is set at once and the pending state is cleared.
     * Otherwise a runtime request is made whose request code is the request type, so
     * onRequestPermissionsResult can map it back. For example, saveTrackAs(2, 5) without
     * permission requests WRITE_EXTERNAL_STORAGE with code 2, and a grant then sets row 5 as the
     * notification sound.
     */
    private void saveTrackAs (final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingTrack = position;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A type outside 1 to 3 matches no case, and the pending state is still cleared.
            switch (pendingRequestType) {
                case 1:
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestType = -1;
            pendingTrack = -1;
        } else {
            // When the platform says a rationale is due, a confirm dialog explains first, and only
            // its OK button sends the request. Without a rationale the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        // positive button
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestType is read when OK is clicked. It still
                                        // holds the value recorded above unless another request
                                        // replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio536374.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    case Dialog.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        // cancel button
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
    }
    
    /**
     * Dispatches the music-control buttons by view id. Controls with any other id are ignored.
     */
    @Override
    public void onClick (View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always moves the service onto this list, even when another list was
                    // playing, and sends the playlist's current index as the track to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                // Next and previous go to the service only when it holds this list. Otherwise they
                // only move this list's own current index and redraw, without starting playback.
                // With no list, a toast reports it.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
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
            }
        }
    }
    
    /**
     * Cancels a running metadata lookup, forgets the pending item and stops blinking. audioService
     * is cleared here, while the binding itself already ended in onStop.
     */
    @Override
    protected void onDestroy () {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        stopBlink();
        
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Tints the play, pause, previous and next icons and the time and title texts with
     * primaryIconColor, and the shuffle and repeat indicators with activeIconColor. Passing -1
     * takes the primary colour from the toolbar theme's text colour, and any other value is used
     * as given. If -1 is passed and the toolbar theme attribute resolves to 0, primaryIconColor
     * keeps its previous value, initially 0xDFFFFFFF.
     */
    private void applyColors (int newColor) {
        if (newColor == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbar_theme));
        } else {
            primaryIconColor = newColor;
        }
        
        // activeIconColor starts equal to the primary colour and is replaced by
        // ThemeUtils.getSecondaryColor only when the toolbar theme attribute resolves.
        activeIconColor = primaryIconColor;
        
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbar_theme), primaryIconColor);
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryIconColor);
        
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryIconColor);
        
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryIconColor);
    }
    
    /**
     * Handles the return from the write-settings screen (code 50). The result code is not read.
     * canWriteSettings checks the permission state directly, and a pending request then continues
     * through saveTrackAs, which may still need the storage permission. If writing is still not
     * allowed, the pending request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrack != -1)
                        saveTrackAs(pendingRequestType, pendingTrack);
                } else {
                    pendingRequestType = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the request types from saveTrackAs, and a grant sets
        // pendingTrack as the matching sound. An empty grantResults array counts as a denial, and
        // other codes go to the base class. Every outcome clears the pending state afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestType = -1;
        pendingTrack = -1;
    }
    
    /**
     * Saves the scroll row and playback state on every pause, so refreshList can scroll back to
     * that row later. configChanging is cleared here.
     */
    @Override
    protected void onPause () {
        super.onPause();
        
        savePlaybackState();
        
        configChanging = false;
    }
    
    /**
     * Only an expandable list is refreshed after a restart, based on the status the manager saved.
     * EXPANDED starts a new expansion. SAVED reloads the saved file with a one-day age passed, and
     * any other status keeps the shown list.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.reset();
            
            PlaylistStatus status = Audio536374_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume () {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // the activity is being recreated for a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores the info dialog's state, its text fields and scroll offset, the pending metadata
     * item, the refresh flags and the title text. onCreate reads them all back. The scroll offset
     * is written only while the info dialog shows, and onCreate then reads 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Builds the list description from the playlist path, an AUTOMATIC source, the current modes
     * and this class name. It places that list in the manager's static field before starting the
     * EXPAND action with the four track resource arrays, the JSON file name and a
     * save-after-expanding flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and the
     * spinner shown here is hidden by the expanded branch or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536374_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio536374/playlist_975565_417767_536374";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expanded = builder.build();
        Audio536374_PlaylistManager.setPlaylist(expanded);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536374_track_files);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536374_track_titles);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536374_track_descriptions);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536374_track_types);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", "Audio536374_playlist.json");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        showRefreshItem();
    }
    
    /**
     * Asks the manager to read the saved JSON file, and results come back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAgeMilliseconds is sent as the MAX_AGE_MILLISECS extra:
     * DAY_IN_MILLIS from onRestart and from a normal onCreate, and 0 when onCreate restores track
     * info.
     */
    private void loadPlaylist (long maxAgeMilliseconds) {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.action.LOAD", null, this, Audio536374_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", "Audio536374_playlist.json");
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
        startService(intent);
    }
    
    /**
     * Inflates the controls, wires the buttons and restores saved state. It then either asks the
     * manager to load an expandable list or builds a fixed list from the resource arrays at once.
     * If the manager is already loading or expanding, no new request is made, and the broadcast
     * that the running request sends supplies the list.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers every receiver on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio536374_activity_title);
        
        // inflate the music-controls at runtime
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout. A failed
        // inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedRoot = stub.inflate();
            if (inflatedRoot == null)
                stub.setVisibility(View.GONE);
        }
        
        // These checks let the button fields be reused if they are already set.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
            
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
            
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
            
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        
        // Later code calls recyclerView.getAdapter() directly, so the layout must contain
        // R.id.recycler. Fixed size lets the RecyclerView skip re-measuring when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);
        
        boolean restoringPendingInfo = false;
        
        // Restores what onSaveInstanceState wrote. restoringPendingInfo marks a metadata lookup
        // that was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringPendingInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and rewirePlaybackUi
            // may replace it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack gives a row to start once both the list and the service are ready. -1
            // turns auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        resumePending = false;
        
        // With the manager idle, an expandable list is loaded first, and a missing file leads
        // through PLAYLIST_NOT_LOADED to expandPlaylist. A fixed list is built synchronously and
        // shown at once.
        if (!Audio536374_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio536374_track_types, R.array.Audio536374_track_files);
            if (playlistExpandable) {
                // load the playlist, then expand it
                needRefresh = true;
                // Age 0 is passed while track info or a pending lookup is being restored, and one
                // day otherwise.
                loadPlaylist(showingTrackInfo || restoringPendingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio536374/playlist_975565_417767_536374";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio536374_track_files, R.array.Audio536374_track_titles, R.array.Audio536374_track_descriptions, R.array.Audio536374_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // With a request already running, only a fresh start recomputes expandability. A
            // recreated activity keeps the flags it restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio536374_track_types, R.array.Audio536374_track_files);
                needRefresh = playlistExpandable;
            }
            
            // show the "refresh" progress while the list is being expanded
            if (Audio536374_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
        
        // The rotation is read once here and kept in rotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        
        // -1 tells applyColors to use the toolbar theme. onToolbarSwatchReady may apply another
        // text colour later.
        applyColors(-1);
    }
    
    /**
     * Shows the content ad again when the base activity reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }
    
    /**
     * Creates the two managed dialogs. The track info dialog keeps its view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. The indeterminate progress dialog shows while a
     * metadata lookup runs. Closing the info dialog by OK or cancel clears showingTrackInfo, and
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        
        switch (id) {
            case DIALOG_SHOUTCAST_STATUS:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_SHOUTCAST_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a lookup runs. It cancels the task, forgets the item and
                        // removes the dialog, so the next showDialog creates it anew and
                        // onPrepareDialog starts a fresh lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            
                            removeDialog(DIALOG_SHOUTCAST_LOADING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs before each showDialog. For the info dialog it fills each section from the track
     * fields, hiding heading, divider and text when a field is null or empty. For the loading
     * dialog it starts the lookup itself: a live stream queries stream metadata, an asset reads
     * tags from its asset file, and any other item reads tags from its URI. Each path ends by
     * removing the loading dialog and showing the info dialog.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DIALOG_SHOUTCAST_STATUS:
                // The fields are filled only while showingTrackInfo is set. A dialog shown after
                // it was cleared keeps whatever text it last had.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title)));
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // Posting delays the scroll until after layout, when the description
                            // has its height and the restored trackInfoScrollY can be reached. A
                            // direct scrollTo before layout would have nothing to scroll through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // pendingItem was set by onContextItemSelected, or restored in onCreate, just before
            // the dialog was shown.
            case DIALOG_SHOUTCAST_LOADING: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream's metadata is fetched only when its URI differs from
                        // lastBadHtml, the last stream whose query failed. Otherwise the info dialog
                        // opens straight away with empty metadata.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            
                            ShoutcastMetadataTask.Listener streamListener = new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded (ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            
                            // infoTask holds the running task so the progress dialog's cancel and
                            // onDestroy can stop it.
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(streamListener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        
                        // A URI that matches lastBadHtml goes straight to the info dialog with
                        // empty metadata.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }
                    
                    pendingItem = item;
                    
                    // The listener clears the loader state at once and does the UI work in a
                    // Runnable posted to mainHandler, which belongs to the main thread.
                    TrackTagsListener listener = new TrackTagsListener() {
                        @Override
                        public void onTagsLoaded (final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingItem = null;
                            
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_SHOUTCAST_LOADING);
                                        
                                        // fillTrackInfo clears artist, album and year; the tag
                                        // values from the loader then replace them, and a title
                                        // tag replaces the item's title.
                                        fillTrackInfo(item, ShoutcastMetadata.empty());
                                        if (title != null && title.length() > 0) {
                                            trackTitle = title;
                                        }
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackInfoScrollY = 0;
                                        
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOUTCAST_STATUS);
                                    }
                                });
                            }
                        }
                    };
                    
                    // retrieve metadata for the URI
                    if (item.isAsset()) {
                        // Asset tags are read through an AssetFileDescriptor for the playlist
                        // folder joined to the item URI. For example, folder "sounds" and URI
                        // "a.mp3" open "sounds/a.mp3", and an empty or null folder opens the URI
                        // as given.
                        AssetTagsTask task = new AssetTagsTask(listener);
                        infoTask = task;
                        
                        try {
                            String path = item.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath))
                                path = assetPath + "/" + path;
                            
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still opens, showing
                            // only the item's own title and description.
                            e.printStackTrace();
                            
                            infoTask = null;
                            pendingItem = null;
                            
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    
                    // Every other item is read from its URI through UrlTagsTask with the same
                    // listener.
                    UrlTagsTask task = new UrlTagsTask(listener);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }
                
                // With no pending item there is nothing to look up, so the loading dialog is
                // removed on the next pass of the main loop.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_SHOUTCAST_LOADING);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Clears the loader state at once, then on the main thread swaps the loading dialog for the
     * info dialog. The scroll offset is reset so a new track opens at the top.
     */
    // The steps of the earlier track info listeners (TagsListener, PlainInfoRunnable), as the
    // inline code takes them.
    void resetTrackState () {
        // Only clears infoTask. The pending item, the dialogs and the track fields are left as
        // they are.
        infoTask = null;
    }

    /**
     * Only clears pendingItem.
     */
    void prepareTrackDialog () {
        pendingItem = null;
    }

    /**
     * Only resets the saved scroll offset of the info dialog to the top.
     */
    void applyTrackInfo () {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a lookup. infoTask and pendingItem are cleared at once, then on the main thread the
     * loading dialog is replaced by the info dialog filled from the item and the metadata. Null
     * metadata stores the item's URI in lastBadHtml, so hasNewHtml is false for it, and a later
     * request for that stream skips the query and opens with empty metadata.
     */
    void showTrackInfo (final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_SHOUTCAST_LOADING);
                    
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(DIALOG_SHOUTCAST_STATUS);
                    
                    if (metadata == null)
                        lastBadHtml = item.uri;
                }
            });
        }
    }
    
    /**
     * Fills the dialog fields from the item and optional stream metadata, and always clears
     * artist, album and year. With metadata, the title gains the song title after a blank line,
     * and trackShoutcast lists online status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Without metadata, the title is the item's own and the stream text
     * is empty. The check against ShoutcastMetadata.empty() compares references.
     */
    private void fillTrackInfo (AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            
            // For example, item "Radio X" and song "Tune" give "Radio X", a blank line, then
            // "Tune". An empty song title leaves just "Radio X".
            trackTitle = (metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title);
            // A status of 0 is reported as offline, and any other value as online.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }
    
    /**
     * Binds the player service and registers the three local receivers. Each step is guarded so
     * that a second onStart without onStop does not duplicate it. serviceBinding blocks a second
     * bind while the first is pending, and the bind intent carries the START action with player
     * type 0.
     */
    @Override
    protected void onStart () {
        super.onStart();
        
        // The player type from the preferences is stored in streamType.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // start and bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.broadcast.STATE_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.POSITION_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.TRACK_CHANGED");
            filter.addAction("com.Vellenia.nokiaringthone.jamandulu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }
        
        if (playlistReceiver == null) {
            IntentFilter plmFilter = new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, plmFilter);
        }
        
        // Syncs the controls now. onServiceConnected runs this again once the service is
        // available.
        rewirePlaybackUi();
    }
    
    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, the service unbound with both flags reset, and the
     * receivers unregistered. titleView and seekBar are dropped so the next start looks them up
     * again.
     */
    @Override
    protected void onStop () {
        super.onStop();
        
        if (playlistExpandable && !Audio536374_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // unbindService also runs while binding is still pending, because bindService already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        titleView = null;
        
        seekBar = null;
        
        hideRefreshItem();
    }
    
    /**
     * Colours the controls bar with the toolbar background unless that is -1, then re-tints the
     * icons from textColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        
        applyColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint () {
    }
    
    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }
    
    /**
     * When sharing is enabled, the share item is pinned to the action bar; otherwise it is
     * removed. The refresh item is kept only when needRefresh is set, which onCreate sets for
     * expandable lists. If an expansion started before the menu existed, progressStarted makes the
     * spinner appear now.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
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
        
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Hands the already inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Share uses the playing track when the service is prepared, adding the URI for remote items.
     * Otherwise it describes the list's current item, and both paths fall back to the app name.
     * Refresh saves state and expands the list again. The shuffle choices leave handled false, so
     * the base class also sees them and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.share:
                if (audioService != null && audioService.isPrepared()) {
                    String title = "";
                    String text = audioService.getTrackTitle();
                    // The no-track text is never shared as a title.
                    if (text != null && text.length() > 0 && text.equals(getString(R.string.no_track)) == false)
                        title = getString(R.string.listening_to, text);
                    
                    AudioItem extra = audioService.getCurrentItem();
                    if (extra != null) {
                        boolean extraExists = extra.isRemote();
                        if (extraExists) {
                            if (title.length() > 0)
                                title += " ";
                            
                            title += extra.uri;
                        }
                    }
                    
                    // With neither a title nor a remote URI, the share text names the app instead.
                    if (title.length() == 0)
                        title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                    
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                } else {
                    String title = "";
                    
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = describeItem(currentItem);
                    }
                    
                    if (title.length() == 0)
                        title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                    
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                }
                handled = true;
                break;
                
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only with a playlist. Otherwise the base class
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    
                    handled = true;
                }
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
                
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        
        return handled;
    }
    
    /**
     * Each time the menu opens, this checks the submenu entries that match the stored shuffle and
     * repeat modes. Repeat falls back to the off entry for OFF or any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Adds entries only for a valid row: track info when the item exists, ringtone only on devices
     * with telephony, then notification, alarm and share as their flags allow. Each entry's item
     * id is the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneMenuEnabled) {
                if (hasTelephony())
                    menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled)
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmMenuEnabled)
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareMenuEnabled)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    // handle context-menu selections here
    @Override
    public boolean onContextItemSelected (android.view.MenuItem item) {
        // the item ID is the index-position of the item within the playlist
        int itemId = item.getItemId();
        // -1 is not a row position, so the base class handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            
                            // The lookup itself starts in onPrepareDialog, which reads
                            // pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_SHOUTCAST_LOADING);
                        }
                    }
                    
                    return true;
                case GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access the system screen is requested first, and
                        // saveTrackAs follows from onActivityResult.
                        if (canWriteSettings())
                            saveTrackAs(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            saveTrackAs(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            saveTrackAs(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                // Sharing a row uses describeItem and falls back to the app name. A missing item
                // or list only shows a toast, and the case breaks out.
                case GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds two PendingIntents with separate ids from NotificationIds:
                            // one that reloads the saved list through the manager, and one that
                            // plays itemId on AudioService. The play intent carries the reload
                            // intent, and the play intent goes with the download request with
                            // autoplay set.
                            int requestCode = NotificationIds.nextId();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_MANAGER_PREFIX", Audio536374_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TITLE", title);
                            Intent plmIntent = Audio536374_PlaylistManager.createLoadIntent(this, "Audio536374_playlist.json");
                            playIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), plmIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // Without a bound cache service the same request goes as a
                                // DOWNLOAD intent to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                            
                            return true;
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AUDIO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadNow(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            
                            return true;
                        }
                    }
                    break;
                case GROUP_DELETE_AUDIO:
                    // Removing a download needs the bound cache service. With none, the case
                    // breaks out.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            
                            return true;
                        }
                    }
                    break;
                case GROUP_RESUME:
                    // Resume and play both call playTrack, which sets a start position of 0.
                    playTrack(itemId);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                case GROUP_PLAY:
                    playTrack(itemId);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                case GROUP_PAUSE:
                    // Pause and stop act only on the track the service is playing from this list.
                    // Continued playback is turned off before the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrack = (currentPlaylist && playlist.isCurrentIndex(itemId));
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrack = (currentPlaylist && playlist.isCurrentIndex(itemId));
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // On the current track, play from start seeks to 0 and clears the saved progress.
                // For another track it only clears the saved progress, which needs the cache
                // service, and without it nothing changes.
                case GROUP_PLAY_FROM_START:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrack = (currentPlaylist && playlist.isCurrentIndex(itemId));
                        boolean refresh = false;
                        
                        if (currentTrack) {
                            refresh = true;
                            
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                                refresh = true;
                            }
                        }
                        
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        
        // Every case that breaks out of the switch, including a disabled entry or a missing item,
        // still reports the selection as handled.
        return true;
    }
    
    /**
     * The view is looked up on first use and cached. onStop does not clear it.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    private void setTotalTimeText (String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    /**
     * Shows pause instead of play only when the caller passes true and the service holds this
     * list. For example, true while another list plays still shows the play button.
     */
    private void updatePlayButtons (boolean currentPlaying) {
        currentPlaying = (currentPlaying && isPlayingCurrent());
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (currentPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (currentPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Stopping leaves the time text visible, since blinking may have left it INVISIBLE. Nothing
     * happens until setCurrentTimeText has looked up currentTimeView.
     */
    private void stopBlink () {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * True whenever the service holds a list that isSameAs this one, whether or not it is actually
     * playing.
     */
    private boolean isPlayingCurrent () {
        boolean currentPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return currentPlaying;
    }
    
    /**
     * Builds share text: the title, then album, artist and year in brackets joined by commas, then
     * the URI when the item has a share URL, all wrapped in the listening_to string. For example,
     * title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". An item
     * without a title uses its URI alone; with neither, the text is empty.
     */
    private String describeItem (AudioItem item) {
        String title = "";
        
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                    
                boolean albumPresent = (item.album != null && item.album.length() > 0);
                boolean artistPresent = (item.artist != null && item.artist.length() > 0);
                boolean yearPresent = (item.year != null && item.year.length() > 0);
                if (albumPresent || artistPresent || yearPresent) {
                    title += " (";
                    if (albumPresent) {
                        title += item.album;
                            
                        if (artistPresent)
                            title += ", " + item.artist;
                        if (yearPresent)
                            title += ", " + item.year;
                    } else if (artistPresent) {
                        title += item.artist;
                            
                        if (yearPresent)
                            title += ", " + item.year;
                    } else if (yearPresent) {
                        title += item.year;
                    }
                    title += ")";
                }
                
                boolean shareUrlPresent = item.isRemote();
                if (shareUrlPresent) {
                    if (title.length() > 0)
                        title += " ";
                    
                    title += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
        }
        
        // Callers treat an empty result as a cue to share the app name instead.
        String result = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return result;
    }
    
    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the no-track
     * checks elsewhere still see it.
     */
    private void setTrackTitle (String text) {
        statusText = text;
        
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }
    
    /**
     * Sets the list's current index and takes the item from the adapter. When both the item and
     * the service exist, it sends PLAY with that index. If the service is not yet bound, it binds
     * with the same PLAY intent and onServiceConnected syncs the controls; otherwise they are
     * synced now.
     */
    private void playTrack (int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        AudioItem item = (adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null);
        if (item != null && audioService != null) {
            // make sure that the service has the current playlist attached
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TRACK_INDEX", position);
            startService(intent);
            
            // titleView is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                rewirePlaybackUi();
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state name and current index.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            // save the current state
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            
            // getPreferences(MODE_PRIVATE) is this activity's private file, read again in
            // refreshList. commit writes synchronously.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName () {
        String event = "Audio".toLowerCase() + "_event";
        return event;
    }
    
    @Override
    protected String getActivityTitleForAnalytics () {
        String title = getString(R.string.Audio536374_activity_title);
        return title;
    }
    
    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity () {
        return false;
    }
    
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable () {
        return parentChecker.check(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }
    
    /**
     * Maps the three RingtoneManager types to labels for the toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel (int ringtoneType) {
        int resId = 0;
        
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(resId);
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to
     * the saved row. With both a list and the service, it may start auto-play: autoPlayTrack plays
     * when the service is stopped, or paused on another list, and is then used up.
     */
    private void refreshList () {
        if (recyclerView == null) // not yet initialized or already stopped
            return;
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio536374));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                
                // start auto-play if nothing is playing, or if another list is paused
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                    playTrack(autoPlayTrack);
                // Cleared even when playback did not start, so a later refresh never starts it
                // again.
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                
                // start auto-play if nothing is playing, or if another list is paused
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                    playTrack(0);
            } else {
                // Neither auto-play nor a pending resume applies, so nothing is left to clear.
                return;
            }
            
            resumePending = false;
        }
    }
    
    /**
     * Before Android 6.0 no runtime grant is needed to write system settings, so the method
     * returns true there.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony () {
        TelephonyManager teleMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Applies the mode to the service and the list, updates the icon, stores REPEAT_MODE and
     * toasts a non-empty message. Menu choices pass null, so no toast appears.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * A named file shared by the repeat and shuffle settings, kept apart from the activity-private
     * file that holds the scroll row.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The stored value wins, with OFF as the default. valueOf throws for an unknown stored name
     * instead of returning null. So the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    /**
     * Turning shuffle on reshuffles this list. It also reshuffles the service's list, unless that
     * list has the same tracks as this one. Turning shuffle off only records the mode. Every call
     * stores PLAYLIST_MODE and updates the icon.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refresh = (playlist != null ? !currentPlaylist.hasSameTracks(playlist) : true);
                if (refresh)
                    currentPlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with primaryIconColor. Every other mode
     * resets the shuffle drawable and tints it with activeIconColor.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one drawable and the others the plain repeat drawable. ALL_TRACKS
     * and ONE_TRACK are tinted with primaryIconColor, and OFF and any other mode with
     * activeIconColor.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this filter, so the icon ends tinted with
                    // primaryIconColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast (String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Places the current list in the manager's static field before starting the SAVE action for
     * the playlist JSON file. The answer is PLAYLIST_SAVED or ERROR with ERROR_SAVING.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.action.SAVE", null, this, Audio536374_PlaylistManager.class);
        intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME", "Audio536374_playlist.json");
        
        Audio536374_PlaylistManager.setPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Replaces the refresh item with a progress view. Before the menu exists, progressStarted
     * makes onCreateOptionsMenu do this instead.
     */
    private void showRefreshItem () {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStarted = false;
        } else {
            // remember to show it once the menu item exists
            progressStarted = true;
        }
    }
    
    /**
     * Restores the refresh icon and cancels any deferred spinner.
     */
    private void hideRefreshItem () {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        
        progressStarted = false;
    }
    
    /**
     * The same listener serves OK and Cancel. Callers tell them apart by whichButton,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Looks up the seek bar and syncs the controls with the service. When the service holds this
     * list and is prepared, it sets the maximum to the duration, shows the current and total
     * times, fills a missing title and restarts progressUpdater while playing. Otherwise it
     * disables the bar, resets both times to 0:00, shows the no-track title and redraws the rows.
     */
    private void rewirePlaybackUi () {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title view is cached yet or the title
                    // is missing or reads no-track. An error or status text already shown stays.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int time = audioService.getPosition();
                    // A position of -1 is shown as 0:00 with the bar at the start.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                
                // Each call installs a new listener. A user drag seeks the service only while it
                // holds this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });
                
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    private boolean hasNewHtml (String html) {
        // True for any non-null URI that differs from lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }
    
    /**
     * True only for a non-empty file name whose path from the cache service exists on disk. Always
     * false without the cache service.
     */
    private boolean isCachedFileAvailable (String fileName) {
        return (cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists());
    }
    
    // hands the newly loaded list to the service, keeping the current track where possible
    private void attachPlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebugEnabled();
                // When the service's list no longer matches the shown list but isSameAs the new
                // one, the playing item is located in the new list. The stored index is used if it
                // still points at the playing item; otherwise the item is searched for, then its
                // URI. For example, a track at index 3 that moved to 5 is found at 5 and made
                // current.
                if (!current.matches(playlist)) {
                    // A different list in the service is left alone. Returning here also skips
                    // setPlaylist.
                    if (!current.isSameAs(newPlaylist))
                        return;
                    
                    int pos = current.getCurrentIndex();
                    if (pos == -1 || !AudioItem.equal(current.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            pos = newPlaylist.indexOf(currentAudio);
                            if (pos == -1)
                                pos = newPlaylist.indexOfUri(currentAudio.uri);
                        } else {
                            pos = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }
                
                // The new list takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    // context-menu groups
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Context-menu group ids. The item id inside each group is the row position.
     */
    private static final int GROUP_DOWNLOAD_STREAM = 11;
    private static final int GROUP_DOWNLOAD_AUDIO = 12;
    private static final int GROUP_DELETE_AUDIO = 13;
    private static final int GROUP_RESUME = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PLAY_FROM_START = 18;
    private static final int GROUP_DELETE_TRACK = 19;
    
    /**
     * 1 to 3 equal the request types passed to saveTrackAs and used as permission request codes.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    
    /**
     * Ids for showDialog, which onCreateDialog and onPrepareDialog switch on.
     */
    static final int DIALOG_SHOUTCAST_STATUS = 2;
    static final int DIALOG_SHOUTCAST_LOADING = 3;
    
    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    
    int appLabelId = -1;
    /**
     * -1 means no request is pending. Otherwise 1 is ringtone, 2 notification and 3 alarm.
     * pendingTrack holds the row index, or -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrack = -1;
    private int toolbarColor;
    
    // current rotation of the screen
    private int rotation = -1;
    
    private MenuItem refreshItem;
    
    // The list of files that can be played
    private Playlist playlist;
    private AudioCacheApi cacheHelper;

    /**
     * serviceBinding stays true from bindService until onServiceConnected sets serviceBound.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, takes the service from the binder's reference and syncs the controls, then
     * reconciles the lists. A service with no list, or an empty one, gets this list. A service
     * holding the same list has its instance adopted, so both share one object, and a different
     * list is left playing. Pending auto-play runs here when the list was ready before the
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder blr) {
            audioService = (AudioService)((ServiceBinder)blr).serviceReference.get();
            
            serviceBound = true;
            
            rewirePlaybackUi();
            
            // if we are playing the requested tracks/items
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            
            // sync up with the list held by the service
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                
                if (newList == null || newList.size() == 0) {
                    // attach the current list to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // adopt the service's list if it is the same one
                    boolean reloadPlaylist = playlist.isSameAs(newList);
                    if (reloadPlaylist) {
                        // Adopting the service's instance keeps the current index and shuffle
                        // order in one object that the service and the adapter share.
                        playlist = newList;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newList);
                    }
                }
                
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Each run flips the time view between visible and invisible, and blinkOn holds the state the
     * next run applies.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    
    // Used to show the position of the audio player
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Moves the bar and time text to the service position every 1000 ms while the service
            // is playing. A position of -1 shows 0:00, and SeekBar clamps -1 to the start. It
            // stops reposting once playback stops or onStop drops seekBar.
            if (audioService != null && seekBar != null) {
                int time = audioService.getPosition();
                
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormat.format(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    private Toast toast = null;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * applyColors overwrites both values when onCreate calls it.
     */
    private int primaryIconColor = 0xDFFFFFFF;    // white with slight transparency
    private int activeIconColor = 0xDFFFFFFF;    // white with slight transparency
    
    /**
     * All start true. They decide which context-menu entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    private String statusText;
    
    private AudioService audioService;
    /**
     * On connect, stores the cache service and sets "audio_cache.dat" as its current file. It then
     * calls loadAndMerge with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio536374_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    // specifies the position to begin audio auto-play, or -1 if disabled
    private int autoPlayTrack = -1;
    
    // start playing the first track once the list and the service are ready
    private boolean resumePending;
    
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Set while a metadata lookup runs. Cleared when the lookup finishes or is cancelled.
     */
    private BackgroundTask infoTask;
    private AudioItem pendingItem;
    /**
     * Text shown by the info dialog, filled by fillTrackInfo or the tag listener and saved across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private int trackInfoScrollY;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * URI of the last stream whose lookup ended with null metadata, saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the list is built by the manager from the resource arrays rather than directly. It
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean resumeAfterLoad;
    private boolean configChanging;
    /**
     * Keeps the refresh menu item. onCreate sets it for expandable lists.
     */
    private boolean needRefresh;
    /**
     * Set when the spinner was requested before the menu item existed. onCreateOptionsMenu then
     * shows it.
     */
    private boolean progressStarted;
    /**
     * True while the info dialog should show track fields. Cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
}
