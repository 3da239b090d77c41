/*
 * Runs playlist load, expand and save jobs as an IntentService and reports each outcome as a local
 * broadcast. Each step records a PlaylistStatus in a field and in private SharedPreferences, so
 * static helpers can query progress from any context. A loaded or expanded playlist is kept in a
 * static field that callers reach through the static getter and setter. EXPAND and SAVE read that
 * field as their input, so a successful LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it sets volatile flags that
 * the worker checks between steps.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536373_PlaylistManager extends IntentService {
	/**
	 * Shared across instances and threads. It is written by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE as their source.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio536373_PlaylistManager() {
		super("Audio536373_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.LOAD",
                null, context, Audio536373_PlaylistManager.class);
		loadIntent.putExtra(
				"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
				filename);
		loadIntent
				.putExtra(
						"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return loadIntent;
	}

	/**
	 * Returns the built playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING. A loader that reports itself cancelled returns null without changing the
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long fileTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A loader that reports cancelled or finished right after load yields no playlist;
				// only the not-cancelled case is recorded as an error.
				if (this.playlistLoader.isCancelled()
						|| this.playlistLoader.isFinished()) {
					if (!this.playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAge 86400000 and savedAtMillis 90000000 ms before fileTime,
				// fileAge is 90000000 > maxAge, so the result is STALE. A negative age, from a
				// save time later than fileTime, is also STALE.
				final long fileAge = fileTime - this.playlistLoader.savedAtMillis;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistLoader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own NOT_FOUND status and is not logged; other IO errors
				// are printed and mapped to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
        Audio536373_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Assigning the loader to the field lets a CANCEL in onStartCommand mark it. A null playlist,
	 * a null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent successIntent = new Intent();
				successIntent
						.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_SAVED");
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent
						.putExtra(
								"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
								filename);
				this.broadcastManager.sendBroadcast(successIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached only on failure, because success returns early. setStatus must run first, since
		// broadcastError copies the current status into the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so any readStoredStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("STATUS", status.name());
				prefEdit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent
				.putExtra(
						"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS", 
						status.name());
		if (filename != null) {
			errorIntent
					.putExtra(
							"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			errorIntent
					.putExtra(
							"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio536373_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise an active load or save is marked
		// cancelled, and a pending or running expander is cancelled before teardown.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isLoading()
						|| this.playlistLoader.isSaving()) {
					this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending()
					|| this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so LOAD,
		// EXPAND and SAVE never overlap within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 86400000 ms, which is one day;
				// createLoadIntent always supplies 0 instead.
				final long maxAge = intent
						.getLongExtra(
								"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null or empty filename fails at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel signal set while loading ran overrides the result and reports
				// CANCELLED_LOADING, even if a playlist was built.
				if (!this.cancelled
						&& (this.playlistLoader == null || !this.playlistLoader
								.isCancelled())
						&& (this.playlistExpander == null || !this.playlistExpander
								.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent successIntent = new Intent();
							successIntent
									.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_LOADED");
							successIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							Audio536373_PlaylistManager.currentPlaylist = playlist;
							successIntent
									.putExtra(
											"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
											filename);
							successIntent
									.putExtra(
											"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							this.broadcastManager.sendBroadcast(successIntent);
						}
					} else {
						// A null result with no cancellation carries the status loadPlaylist left,
						// such as STALE or NOT_FOUND, so receivers can tell why.
						final Intent notFoundIntent = new Intent();
						notFoundIntent
								.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent
								.putExtra(
										"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.STATUS",
										this.status.name());
						notFoundIntent
								.putExtra(
										"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME",
										filename);
						this.broadcastManager.sendBroadcast(notFoundIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// With no shared playlist set, EXPAND falls to the final ERROR_EXPANDING branch
				// and broadcasts without a filename or id.
				final Playlist sourcePlaylist = Audio536373_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing resource id extra reads as 0.
					final int filesResId = intent
							.getIntExtra(
									"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set it
					// reaches savePlaylist, which rejects it with ERROR_SAVING after the EXPANDED
					// broadcast.
					final boolean saveAfterwards = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander copies the source's id, name, filename settings and
								// randomize flag. It then builds from four string arrays read from
								// resources.
								this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (this.playlistExpander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									this.playlistExpander.filenameRoot = sourcePlaylist.filenameRoot;
									this.playlistExpander.filenameExtension = sourcePlaylist.filenameExtension;
									this.playlistExpander.filenameSeparator = sourcePlaylist.filenameSeparator;
									this.playlistExpander.randomize = sourcePlaylist.randomize;
									playlist = this.playlistExpander.withResources(files,
												titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after building because a CANCEL can arrive while the expander runs;
					// in that case cancellation wins over a built playlist.
					if ((this.playlistExpander != null)
							&& this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced just after.
						AudioService
								.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent
									.setAction("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio536373_PlaylistManager.currentPlaylist = playlist;
							successIntent
									.putExtra(
											"com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							this.broadcastManager.sendBroadcast(successIntent);
						}
						// The save runs in the same job after the EXPANDED broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterwards) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is currently shared; when there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio536373_PlaylistManager.currentPlaylist;
				final String filename = intent
						.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL
		// take effect while a job is still running on the worker.
		if (intent != null
				&& "com.Vellenia.nokiaringthone.jamandulu.Audio536373.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels anything still pending or running.
			stopSelf();
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
