/*
 * Runs playlist work on a background worker: each queued intent either loads a saved playlist from
 * a file, expands the current playlist with string-array resources, or saves the current playlist
 * to a file. Results go out as local broadcasts, and AudioService is told about loaded and
 * expanded playlists. The latest playlist sits in a static field shared by every instance. Each
 * step's status is written both to a field and to shared preferences, so the static status helpers
 * can read it from any context. A cancel intent is acted on in onStartCommand, which flags the
 * running loader or expander before the worker reaches that intent.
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

/**
 * As an IntentService it handles intents one at a time on a worker thread, while onStartCommand,
 * onCreate and onDestroy run on the main thread.
 */
public class Audio536376_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance. It is set after a successful load or
	 * expansion, or through setCurrentPlaylist, and it is read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent. It stays true for the rest of this instance, so load or expand
	 * intents this instance handles afterwards also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Also used as the name of the shared-preferences file that holds the persisted status.
	 */
	private static final String ACTION_PREFIX = "com.Vellenia.nokiaringthone.jamandulu.Audio536376.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_BASE = "com.Vellenia.nokiaringthone.jamandulu.PlaylistManager".concat(".extra.");
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "TRACK_TYPES_RES_ID";
	private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A maximum age of 0 accepts a saved playlist of any age; without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio536376_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the built playlist only when the file loaded and its saved time is within the
	 * maximum age. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the status as the caller set it when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFinished()) {
					long dateSaved = loader.savedAtMillis;
					// Example: with a maximum age of one day (86,400,000 ms), a playlist saved two
					// days earlier has age 172,800,000 and becomes STALE. A saved time later than
					// now gives a negative age, which is also STALE when the maximum is positive.
					long age = currentMillisecs - dateSaved;
					// a non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMillisecs <= 0 || age >= 0
							&& age <= maxAgeMillisecs) {
						Playlist loadedPlaylist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified even if build returned null.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
						}
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper listeningContext) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = listeningContext
				.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
	 * with no save attempted. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent listIntent = new Intent();
					listIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					listIntent.addCategory(Intent.CATEGORY_DEFAULT);
					listIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(listIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}

		}

	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus right afterwards sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name, and adds the filename and playlist id only when they
	 * are non-null. Only receivers registered in this process get it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent listIntent = new Intent();
		listIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		listIntent.addCategory(Intent.CATEGORY_DEFAULT);
		listIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			listIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			listIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(listIntent);
	}

	public Audio536376_PlaylistManager() {
		super("Audio536376_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a service
	 * instance. Because the status persists, they report the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = (readStatus(context) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancel reports CANCELLED_LOADING even
					// when a playlist was built.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent listIntent = new Intent();
							listIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							listIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							listIntent.putExtra(EXTRA_FILENAME, filename);
							listIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(listIntent);
						}
					} else {
						Intent listIntent = new Intent();
						listIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						listIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						listIntent.putExtra(EXTRA_STATUS, status.name());
						listIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(listIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the current playlist. Without one, it ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPl = currentPlaylist;
				if (currentPl != null) {
					String playlistId = currentPl.id;
					// Each id defaults to 0 when absent and is passed to getStringArray, which
					// throws Resources.NotFoundException for an id that names no array, so the
					// sender must supply all four.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the save flag set, savePlaylist
					// still runs and reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before any expander is created.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					} else {
						Resources resources = null;
						if (currentPl != null) {
							resources = this.getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										currentPl.id, currentPl.name);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descs = resources
											.getStringArray(descsResId);
									String[] types = resources
											.getStringArray(typesResId);
									// The constructor takes only the id and name; these copies let
									// the expanded playlist keep the current playlist's other
									// metadata.
									expander.author = currentPl.author;
									expander.format = currentPl.format;
									expander.description = currentPl.description;
									expander.artwork = currentPl.artwork;
									playlist = expander.withResources(files, titles, descs,
											types).build();
								}
							}
						}
					}
					// A cancel during the build takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, and only then is it
						// stored as current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent listIntent = new Intent();
							listIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							listIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							listIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(listIntent);
						}
						// Saving follows the expansion broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this intent reaches the worker.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still queued through super, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not flagged, so a save in progress is left
		// alone. Otherwise a loading or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		// The expander is cancelled whenever it is running or pending, whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
