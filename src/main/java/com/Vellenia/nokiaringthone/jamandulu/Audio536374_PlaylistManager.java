package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistExpander;
import com.Vellenia.nokiaringthone.jamandulu.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves audio playlists
 * and reports the results as local broadcasts.
 */
public class Audio536374_PlaylistManager extends IntentService {
    /** Intent action to load an existing playlist */
    public static final String ACTION_LOAD = "com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.action.LOAD";
    /** Intent action to expand currently loaded playlist */
    public static final String ACTION_EXPAND = "com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.action.EXPAND";
    /** Intent action to save currently loaded or expanded playlist */
    public static final String ACTION_SAVE = "com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.action.SAVE";

	/** Intent action to cancel a running playlist task */
	public static final String ACTION_CANCEL_ANY = getPrefix()+"action.CANCEL";
    
    /** Key of the playlist status in the playlist preferences file */
	public static final String PREF_PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * The filename extra is read by LOAD, EXPAND (as the auto-save target) and SAVE, and is echoed
	 * back in the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MS = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /** Intent action for reporting that a playlist was successfully loaded */
	public static final String ACTION_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	/** Intent action for "reporting" that a playlist was not loaded, but <em>without</em> treating this as a hard error */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    /** Intent action for reporting that an existing playlist was successfully expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	/** Intent action for reporting hard error in saving or loading */
	public static final String ACTION_PLAYLIST_ERROR = getPrefix()+"broadcast.ERROR";
	/** Intent action for reporting that a playlist was successfully saved */
	public static final String ACTION_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	
	/**
	 * Static, so it is shared by every instance and outlives the service. It stays null until a
	 * LOAD or EXPAND succeeds and is replaced only on success.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcaster;
	
    public Audio536374_PlaylistManager() {
        super("Audio536374_PlaylistManager");
    }
    
    @Override public void onCreate() {
    	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Create an Intent to start a new LOAD task in this service
	 * @param context Application Context to pass to new Intent
	 * @param filename Playlist file to load
	 * @return new Intent object
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, LOAD
		// would use the one-day default.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio536374_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}

	public static String getPrefix() {
		return "com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager.";
	}

	/**
	 * @param context
	 * @return Cached status of playlist operations retrieved from privately shared preferences store
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus whatStatus = PlaylistStatus.UNKNOWN; 
		// This preferences name must match the one in setStatus. If the key is absent, the result
		// is UNKNOWN. valueOf throws if the stored name is no longer a PlaylistStatus constant, so
		// renaming a constant breaks previously stored values.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_PLAYLIST_STATUS_KEY)) {
			String playlistStatus = sharedPreferences.getString(PREF_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			whatStatus = PlaylistStatus.valueOf(playlistStatus);
		}
		return whatStatus;
	}

	/**
	 * @param context
	 * @return <code>true</code> if cached status of {@link ACTION_EXPAND} playlist operation is current playlist is <code>EXPANDING</code>
	 * @see {@link Playlist.Expander} 
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isDoing = false;
		// The status comes from preferences, so it reflects the last setStatus call even after the
		// service has been destroyed.
		PlaylistStatus whatStatus = readStatus(context); 
		isDoing = whatStatus == PlaylistStatus.EXPANDING;
		return isDoing;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isDoing = false;
		PlaylistStatus whatStatus = readStatus(context); 
		isDoing = (whatStatus == PlaylistStatus.LOADING || whatStatus == PlaylistStatus.EXPANDING);
		return isDoing;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isDoing = false;
		PlaylistStatus whatStatus = readStatus(context); 
		isDoing = (whatStatus == PlaylistStatus.SAVING || whatStatus == PlaylistStatus.EXPANDING);
		return isDoing;
	}

	/**
	 * Returns a reference to the current playlist if it has been loaded or expanded successfully
	 * @return current Playlist or <code>null</code>
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current PlaylistManager playlist to a new Playlist instance.
	 * @param playlist newly loaded playlist
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override public void onDestroy() {
		// Only a load is marked cancelled here. A loader that is saving is left to run.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Cancel an in-progress LOAD or EXPAND playlist action
	 * 
	 * @return sticky restart flags as per Service.onStartCommand
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a CANCEL reaches a task
	    // already running in onHandleIntent. The intent is still passed to super and later handled
	    // as a no-op.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL_ANY.equals(action)) {
	        	cancelled = true;
	    		if (loader != null)
	    			loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	    		stopSelf();
	        }
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus
	 * an error broadcast. Only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;

			Intent savedIntent;
			try {
				loader.save(this, filename);
				
				// On success, broadcast a "saved" Intent
				setStatus(PlaylistStatus.SAVED);
				savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
				
			} catch (IOException e) {
				// on failure, log the error (the error broadcast follows below)
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts. commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newPlaylistStatus) {
		status = newPlaylistStatus;
    	// update preferences with current playlist status
    	SharedPreferences sharedPreferences = getSharedPreferences("com.Vellenia.nokiaringthone.jamandulu.Audio536374.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS_KEY, newPlaylistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent;
		errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
	    Playlist playlist = null;
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        // LOAD an existing Playlist from a file
	        if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// default maximum age is one day
	    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
	    		if (filename != null && !"".equals(filename)) {
	    			playlist = loadPlaylist(filename, maxAge);
					// The load counts as cancelled if a CANCEL arrived, the loader is still busy,
					// or an expander was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					Intent newIntent;
					if (playlist != null) {
						// on success, broadcast a "loaded" Intent
						if (playlist != null) {
							newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
				    	return;
					} else {
						// on failure, broadcast a "not loaded" Intent with current status
						newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
				    	return;
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    		return;
				}
			}

	        // EXPAND the current Playlist with track data from string array resources
	        if (ACTION_EXPAND.equals(action)) {
	        	// Input: resource ids of the string arrays holding the new track data
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist oldPlaylist;
	        	playlist = null;
	    		oldPlaylist = getPlaylist();
	    		// EXPAND needs a previously loaded playlist. Without one it falls through to
	    		// ERROR_EXPANDING with no playlist id.
	    		if (oldPlaylist != null) {
	    			String playlistId = oldPlaylist.id;
	    			boolean autoSave = false;
	    			// A missing extra yields id 0, which getStringArray cannot resolve, so all
	    			// four ids must be supplied.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test, so auto-save can be requested without a
	    			// file. savePlaylist then reports ERROR_SAVING.
	    			if (!"".equals(filename))
	    				autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Intent newIntent;
		    		if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
		    			return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] newFiles = resources.getStringArray(filesResId);
								String[] newTitles = resources.getStringArray(titlesResId);
								String[] newDescriptions = resources.getStringArray(descriptionsResId);
								String[] newTrackTypes = resources.getStringArray(trackTypesResId);
								// The source fields are copied so the expanded playlist keeps the
								// old playlist's location and source.
								expander.dirPath = oldPlaylist.dirPath;
								expander.sourceUrl = oldPlaylist.sourceUrl;
								expander.sourceType = oldPlaylist.sourceType;
								expander.sourceFlags = oldPlaylist.sourceFlags;
								playlist = expander.withResources(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
			        } 
					// Cancellation is checked again after build, because a CANCEL may arrive while
					// expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
					    setStatus(PlaylistStatus.EXPANDED);
					    // hand the expanded playlist over to the AudioService
						AudioService.onPlaylistExpanded(playlist);

						// on success, broadcast an "expanded" Intent if Playlist is not null
						if (playlist != null) {
							newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}

						// Saving happens after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (autoSave)
							savePlaylist(playlist, filename);
						return;
				        
					} else {
						// on failure, broadcast an "error" Intent
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	    		}
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	        }

	        // SAVE the in-memory audio Playlist to a file
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded, getPlaylist() returns null and this reports ERROR_SAVING.
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}			
	        
	        if (ACTION_CANCEL_ANY.equals(action)) {
	        	// NOP - see onStartCommand for cancellation
	        	return;
	        } 
	    }
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// The timestamp is taken before loading, so the time spent reading the file does not
			// count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFinished()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Example: with a max age of 86,400,000 and loadedAt 25 hours ago, the age is
			// 90,000,000, which is over the limit, so the result is STALE. A negative age
			// (loadedAt after now) is also treated as stale.
			long age = now - loader.savedAtMillis;
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);

			// on success, hand the playlist over to the AudioService
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This must stay before the IOException catch, since FileNotFoundException is a
			// subclass and would otherwise never be reached.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
}
