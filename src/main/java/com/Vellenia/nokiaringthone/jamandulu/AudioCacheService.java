package com.Vellenia.nokiaringthone.jamandulu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current AudioCacheMap for this service. It starts the loader, saver, downloader and
 * updater services and turns their local broadcasts into AudioCache broadcasts and status changes.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static, so every service instance sees the same maps, keyed by cache file name.
	 * ConcurrentHashMap accepts no null keys or values, which is why registerCacheMap removes the
	 * entry when given a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// File that this service is saving/loading, or is not saving/loading if empty
	private String savingFile;
	private String loadingFile;
	private String queuedFile = "";

	private String currentFile = "";
	private long lastSaveTime;
	private long lastChangeTime;

	private AudioCacheApi.StatusListener listener;

	private NotificationCompat.Builder notificationBuilder;

	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	private int activeDownloads;

	private Set<String> pendingDownloads;

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name.
	 */
	public static void registerCacheMap(String name, AudioCacheMap map) {
		if (name != null && name.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(name, map);
				} else {
					cacheMaps.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCacheMap(String name) {
		AudioCacheMap result = null;
		if (name != null && name.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(name);
		}
		return result;
	}

	/**
	 * Tells the service to save the current cache map to the file
	 * <code>currentFile</code>
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			final long now = System.currentTimeMillis();
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Stored in this service's private preferences under "notfound_" + filename, so it survives
	 * restarts and loadAndMerge skips the file from then on. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Starts saving the given cache map to the given file, unless that file is
	 * already being saved.
	 *
	 * @param filename
	 * @param map
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			// Only one save is tracked at a time. A second request for the same file is dropped
			// until a SAVED, CANCELLED or ERROR broadcast for it clears savingFile. A request for
			// another file replaces savingFile, so the earlier file's result broadcast no longer
			// matches.
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// Registered before the saver starts, so the map can be found by the same file
				// name the intent carries.
				registerCacheMap(filename, map);
				intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME", filename);
				savingFile = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Makes the cache map registered for <code>filename</code> the current one,
	 * loading it from disk if none is registered yet.
	 *
	 * @param filename
	 * @param mergePrevious
	 *            <code>true</code> to merge the previous current map into it
	 */
	private void switchToCache(String filename, boolean mergePrevious) {
		// With no map registered yet, a new map becomes current at once, holding the previous
		// entries when they are to be merged, and is filled by the loader later. Entries added
		// before the load finishes live in this map.
		final AudioCacheMap updated = getCacheMap(filename);
		if (updated == null) {
			final AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			if (mergePrevious && previous != null) {
				cacheMap.mergeFrom(previous);
			}
			cacheMap.statusListener = serviceListener;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			updated.deleteListener = deleteListener;
			updated.statusListener = serviceListener;
			// Merging is skipped when the registered map is already the current one, so a map is
			// never merged into itself.
			if (mergePrevious && cacheMap != null && updated != cacheMap) {
				updated.mergeFrom(cacheMap);
			}
			cacheMap = updated;
		}
		currentFile = filename;
	}

	/**
	 * Returns <code>true</code> if the current cache map has been modified and
	 * not saved to disk yet, and <code>false</code> if not.
	 *
	 * @return
	 */
	private boolean hasUnsavedChanges() {
		// Both times are wall-clock milliseconds. A change stamped in the same millisecond as a
		// save counts as saved, because the test is strictly greater.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Merges the cache map loaded from <code>filename</code> with the current
	 * one, then deletes that file and forgets it.
	 *
	 * @param filename
	 * @return <code>true</code> if a loaded map was found and merged
	 */
	private boolean mergeAndDelete(String filename) {
		// The current file is never merged or deleted here, since that would delete the cache file
		// in use.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap loaded = getCacheMap(filename);
			if (loaded != null) {
				loaded.deleteListener = deleteListener;
				loaded.statusListener = serviceListener;
				if (loaded != cacheMap && cacheMap != null) {
					loaded.mergeFrom(cacheMap);
				}
				cacheMap = loaded;
				// The merged map replaces the current one, so it is re-registered under
				// currentFile. Otherwise getCacheMap(currentFile) would still return the map it
				// replaced.
				registerCacheMap(currentFile, cacheMap);

				File file = getFileStreamPath(filename);
				String absolutePath = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.TaskCallback() {
						@Override
						public void onResult(boolean result) {
							// Nothing to do once the merged file is gone.
						}
					}).execute(new String[]{absolutePath});
				}
				// Marked as not found after its deletion has been started, so later loadAndMerge
				// calls do not request the file again.
				markNotFound(this, filename);
				if (cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the <code>NotificationCompat.Builder</code> used to construct the
	 * progress notification during downloads.
	 *
	 * @return The <code>NotificationCompat.Builder</code> used to construct the
	 *         progress notification during downloads.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for every progress update. The channel id "audio_cache" must match
		// the channel created in onCreate. setOnlyAlertOnce keeps repeated progress updates
		// silent.
		if (notificationBuilder == null) {
			final String category = Notification.CATEGORY_SERVICE;
			final int icon = android.R.drawable.stat_sys_download;
			final String contentTitle = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache").setContentTitle(contentTitle)
									.setCategory(category).setSmallIcon(icon).setTicker("")
									.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Stops tracking the given URL as a pending download.
	 *
	 * @param url
	 */
	private void removePendingDownload(String url) {
		// The set is dropped to null once empty. isDownloadPending and trackPendingDownload both
		// accept null.
		if (pendingDownloads != null) {
			pendingDownloads.remove(url);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Counts one download as finished; once none are left, saves the cache and
	 * leaves the foreground.
	 */
	private void finishOneDownload() {
		// Clamped at zero, so a surplus finish cannot drive the count negative. When the last
		// download ends, the cache is saved and the notification is removed with the foreground
		// state.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	/**
	 * Returns the last path segment of the given path.
	 *
	 * @param saveName
	 * @return
	 */
	private static String getFileName(String saveName) {
		// "a/b/song.mp3" gives "song.mp3". A backslash is looked for only when there is no slash:
		// "dir\\x.mp3" gives "x.mp3". A path with no separator comes back unchanged, and null
		// gives "".
		String result = "";
		if (saveName != null) {
			int slash = saveName.lastIndexOf('/');
			if (slash < 0) {
				slash = saveName.lastIndexOf('\\');
			}
			if (slash >= 0) {
				saveName = saveName.substring(slash + 1);
			}
			result = saveName;
		}
		return result;
	}

	private void saveCacheFile(String filename) {
		startSaver(filename, cacheMap);
	}
	// /////////////////////////////////////////////////////////////////
	// Intents

	final void broadcastError() {
		// Sends an empty FILE extra, unlike broadcastErrorMessage, which puts the URL there.
		Intent intent = new Intent();
		intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", url);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", url);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String url, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	// /////////////////////////////////////////////////////////////////
	// Java Beans Like Methods

	/**
	 * Returns the <code>CacheItem</code> of the given <code>url</code> from the
	 * current cache map, or an empty <code>CacheItem</code> if there is no
	 * cache map.
	 *
	 * @param url
	 * @return
	 */
	@Override
	public final CacheItem getCacheItem(String url) {
		CacheItem result;
		if (cacheMap != null) {
			result = cacheMap.getItem(url);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * Returns a value indicating whether the given URL has an entry in the
	 * audio cache map.
	 *
	 * @param url
	 *            The URL to test.
	 * @return If the given URL has been inserted into the audio cache map, then
	 *         <code>true</code> is returned, otherwise <code>false</code> is
	 *         returned.
	 */
	@Override
	public final boolean containsItem(String url) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.containsItem(url);
		}
		return result;
	}

	/**
	 * Returns a value indicating whether the given URL is marked as downloaded
	 * in the audio cache map.
	 *
	 * @param url
	 *            The URL to test.
	 * @return <code>true</code> if the given URL is marked as downloaded,
	 *         otherwise <code>false</code>.
	 */
	@Override
	public final boolean isDownloaded(String url) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isDownloaded(url);
		}
		return result;
	}

	/**
	 * Returns the local path of the given URL in the audio cache map, or an
	 * empty string if there is no cache map.
	 *
	 * @param url
	 * @return
	 */
	public final String getItemPath(String url) {
		if (cacheMap != null) {
			return cacheMap.getPath(url);
		}
		return "";
	}

	/**
	 * Returns the absolute path of the file of the given name in the cache directory.
	 */
	public final String getFilePath(String fileName) {
		return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
	}

	/**
	 * Marks the given URL as downloaded or not within the audio cache map.
	 *
	 * @param url
	 *            The URL whose entry should be changed.
	 * @param flag
	 */
	@Override
	public final void setItemFlag(String url, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(url, flag);
		}
	}

	/**
	 * Sets the download status of the given URL to the given
	 * <code>status</code> within the audio cache map.
	 *
	 * @param url
	 *            The URL whose entry should be changed.
	 * @param status
	 */
	@Override
	public final void setItemStatus(String url, CacheItem.DownloadStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(url, status);
		}
	}

	/**
	 * Sets the download progress of the given URL within the audio cache map.
	 *
	 * @param url
	 * @param percentProgress
	 */
	@Override
	public final void setItemProgress(String url, int percentProgress) {
		if (cacheMap != null) {
			cacheMap.setProgress(url, percentProgress);
		}
	}

	/**
	 * Starts downloading the given <code>url</code> into the cache, unless it
	 * is already pending or already cached.
	 *
	 * @param url
	 *            The URL to download.
	 * @param overwrite
	 *            <code>true</code> to download even if the file is already
	 *            cached locally
	 * @param autoplay
	 *            passed on to the downloader to trigger
	 *            <code>autoplayIntent</code> once the file is downloaded
	 * @param autoplayIntent
	 *
	 * @return <code>true</code> if the URL is pending, cached or queued for
	 *         download, otherwise <code>false</code>
	 */
	@Override
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// An already pending URL returns true without touching the counter or the notification.
		if (isDownloadPending(url)) {
			return true;
		}
		final Notification notification = getNotificationBuilder().setContentText("").build();

		// Every call that gets past the pending check counts as one active download and puts the
		// service in the foreground before any other check; a call that queues nothing finishes it
		// again at once.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && url != null && url.length() > 0) {

			if (!overwrite && cacheMap.isDownloaded(url)) {

				final String path = cacheMap.getPath(url);
				// The downloaded flag alone is not enough. If the file has vanished, the URL falls
				// through and is downloaded again.
				if (new File(path).exists()) {

					cacheMap.setStatus(url, CacheItem.DownloadStatus.READY);

					// The file was already successfully cached, so just send the
					// notification that the entry was already found.
					Intent intent = new Intent();
					intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", url);
					intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					finishOneDownload();
					return true;
				}
			}

			// With caching turned off, nothing is queued and the method returns false.
			boolean useCaching = CachePrefs.isUsingCache();
			if (useCaching) {
				cacheMap.setStatus(url, CacheItem.DownloadStatus.QUEUED);
				// The cache directory is created before the downloader is asked to write into it.
				new File(cacheMap.getDirectory()).mkdirs();
				String filename = cacheMap.makeFileName(url);
				cacheMap.setFileName(url, filename);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", url);
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH", cacheMap.getPath(url));
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", autoplay);
				// The current cache file name goes with the request. FileDownloaderReceiver
				// compares it with currentFile to decide whether a result belongs to the current
				// map.
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only bypasses the already-cached check above. The
				// downloader is always sent false here.
				downloadIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.OVERWRITE", false);
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				// Responses typed text/html are refused, so an HTML page is not stored as audio.
				badMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.Vellenia.nokiaringthone.jamandulu.extra.UNACCEPTABLE_MIME_TYPES",
						badMimeTypes);
				startService(downloadIntent);
				// Tracked only after the downloader is started. Later calls for this URL then
				// return at the pending check.
				trackPendingDownload(url);
				return true;
			}
		}
		finishOneDownload();
		return false;
	}

	final boolean isDownloadPending(String url) {
		return (pendingDownloads != null && url != null &&
				pendingDownloads.contains(url));
	}

	/**
	 * ArraySet ignores duplicates, so tracking a URL twice still needs only one removal.
	 */
	private void trackPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Downloads the given URL without overwriting and without autoplay.
	 *
	 * @param url
	 * @return
	 */
	@Override
	public final boolean downloadNow(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Asks the downloader to cancel the given URL if it is queued or
	 * downloading.
	 *
	 * @param url
	 */
	@Override
	public final void cancelDownload(String url) {
		if (cacheMap != null) {
			if (url != null && url.length() > 0) {

				CacheItem.DownloadStatus status = cacheMap.getStatus(url);
				// Only queued or running downloads are cancelled. For any other status nothing is
				// sent.
				if (status == CacheItem.DownloadStatus.QUEUED ||
						status == CacheItem.DownloadStatus.DOWNLOADING) {
					Intent intent = new Intent("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.action.CANCEL",
							null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", url);
					intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Deletes the cached file of the given URL and resets its entry.
	 *
	 * @param url
	 * @return <code>true</code> if the URL was marked as downloaded
	 */
	@Override
	public final boolean deleteCached(final String url) {
		// Returns true whenever caching is on and the URL is marked downloaded, even if the path
		// is empty or the deletion later fails.
		if (cacheMap != null && url != null && url.length() > 0) {
			if (CachePrefs.isUsingCache()) {
				if (cacheMap.isDownloaded(url)) {

					final String path = cacheMap.getPath(url);

					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {

							// Deletion runs in the background. The entry is reset and DELETED is
							// broadcast only if the file was actually removed.
							FileDeleteTask.TaskCallback callback = new FileDeleteTask.TaskCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										cacheMap.setDownloaded(url, false);
										cacheMap.setStatus(url, CacheItem.DownloadStatus.READY);
										broadcastDeleted(url, path);
									} else {
										broadcastErrorMessage(url,
												getString(R.string.unable_to_delete_file, path));
									}
								}
							};
							FileDeleteTask task = new FileDeleteTask(callback);
							task.execute(path);
							return true;
						}

						// The file is already gone, so the entry is reset at once and no broadcast
						// is sent.
						cacheMap.setDownloaded(url, false);
						cacheMap.setStatus(url, CacheItem.DownloadStatus.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the given cache file so that it is merged into the current cache
	 * map and then deleted.
	 *
	 * @param filename
	 *            The cache file name.
	 */
	@Override
	public final void loadAndMerge(String filename) {
		// A null filename throws NullPointerException.
		if (filename.length() > 0) {
			boolean notfound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService",
						Context.MODE_PRIVATE);
				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			// Skip files that are known to not exist
			if (!notfound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME", filename);
				intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Sets the current cache map file to be the given <code>filename</code>.
	 * If <code>filename</code> is already the current file and a cache map
	 * exists, then nothing happens; otherwise the previous cache is saved and
	 * the cache map of <code>filename</code> becomes the current one.
	 *
	 * @throws NullPointerException
	 *             if <code>filename</code> is <code>null</code>.
	 * @param filename
	 */
	@Override
	public final void setCurrentFile(String filename) {
		// A null filename throws NullPointerException, and an empty one is ignored. With no
		// current map, nothing is saved and the new file's map simply becomes current.
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					// The filename has not changed, so we don't have to change
					// anything.
					return;
				}
				// With no previous file name, the entries gathered so far have no file of their
				// own. They are merged into the new file's map instead of being saved.
				if (currentFile == null || currentFile.length() <= 0) {
					// No previous file, so keep the current entries in the new map.
					switchToCache(filename, true);
					return;
				}
				// Save the outgoing cache before switching.
				registerCacheMap(currentFile, cacheMap);
				// The outgoing map is registered and saved under its own name before cacheMap is
				// pointed elsewhere.
				saveCacheFile(currentFile);
			}
			switchToCache(filename, false);
		}
	}

	/**
	 * Declared before cacheMap because field initializers run in textual order. Moved below it,
	 * cacheMap would be built with a null listener.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
				return;
			}
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
					path));
		}
	};

	/**
	 * The audio cache map associated with this service. In other words, this
	 * cache map contains the set of entries of
	 * <code>{@code <url, local_path>}</code> for each downloadable
	 * <code>url</code> that has been or will be downloaded to a local file of
	 * local path <code>local_path</code>.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	private void startUpdater(String filename, String key, String path, Intent intent) {
		// All three values must be non-empty, or no update is started.
		if (filename != null && !filename.isEmpty() && key != null &&
				!key.isEmpty() && path != null && !path.isEmpty()) {

			Intent updaterIntent = new Intent("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				// The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first.
				// The three extras set below then override any of the same name.
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUDIO_CACHE_FILENAME", filename);
			updaterIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.KEY", key);
			updaterIntent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	// /////////////////////////////////////////////////////////////////
	// Android Service Methods

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. IMPORTANCE_LOW keeps progress
		// updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is never used as the current map. It is replaced by a fresh one
		// that has the delete listener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = serviceListener;

		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter =
					new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		// Register receiver for when files have been saved
		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter =
					new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// savingFile and loadingFile start as null, so they are set to "" once their
				// receivers are registered.
				savingFile = "";
			}
		}
		// Register receiver for when files have been loaded
		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter =
					new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterIntentFilter =
					new IntentFilter("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The pending save is requested before the map is cleared, because startSaver needs the
		// map.
		saveCurrentCache();
		if (cacheMap != null) {
			// Listeners are detached because the map may stay in the static registry after this
			// service is gone.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Receivers are unregistered above before cacheMap becomes null. The receivers therefore
		// never see a null map while registered.
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.START")) {
			// Starting the service is all that is needed.
		} else if (action.equals("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
			// Falls back to the current file. If both are empty, startSaver ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			final boolean onlyIfChanged =
					intent.getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when there are changes since the
			// last SAVED broadcast.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCacheFile(filename);
			}
		} else if (action.equals("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			startLoader(filename);
		} else if (action.equals("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.SET_ITEM")) {
			// Not handled.
		} else if (action.equals("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
			final boolean forceDownload = intent.getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
					(PendingIntent)intent.getParcelableExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT");
			download(url, forceDownload, autoplay, autoplayIntent);
		} else if (action.equals("com.Vellenia.nokiaringthone.jamandulu.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
			deleteCached(url);
		}
		// The service is not restarted by the system after it is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind.
		return true;
	}

	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			// Only one load is tracked. The same file is not requested again until a LOADED,
			// CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears loadingFile.
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(queuedFile)) {
					queuedFile = "";
				}
			}
		}
	}

	private AudioCacheApi.StatusListener serviceListener =
			new AudioCacheApi.StatusListener() {

		@Override
		public void onStatusChanged(String url, CacheItem.DownloadStatus status) {
			// Every status change marks the cache as unsaved until the next SAVED broadcast for
			// savingFile.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.STATUS", status.name());
			intent.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	};



	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				// Results for any file other than savingFile are ignored.
				if (filename != null && filename.equals(savingFile)) {

					lastSaveTime = System.currentTimeMillis();

					Intent out = new Intent();
					out.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.SAVED");
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(out);

					savingFile = "";

					// Whatever the outcome of the save, a queued load is started once the save has
					// finished.
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean merge = intent.getBooleanExtra(
							"com.Vellenia.nokiaringthone.jamandulu.extra.MERGE_AND_DELETE", false);
					// Merge loads are handled without checking loadingFile, because loadAndMerge
					// never sets it.
					if (merge) {
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						switchToCache(filename, true);
						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra(
						"com.Vellenia.nokiaringthone.jamandulu.extra.MERGE_AND_DELETE", false);
				// A missing merge file is remembered, so loadAndMerge will not request it again.
				if (merge) {

					markNotFound(AudioCacheService.this, filename);

				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename =
						intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra(
						"com.Vellenia.nokiaringthone.jamandulu.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored.
				if (!merge) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.KEY");
				if (key != null && key.length() > 0) {

					String path = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.PATH");

					boolean autoplay = intent.
							getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);


					// For downloads that finished into a cache file other than the current one,
					// autoplay fires here. A cancelled PendingIntent is skipped.
					if (autoplay) {
						PendingIntent pendingIntent = (PendingIntent)
								intent.getParcelableExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}

					// Only tracked downloads release a slot in activeDownloads. Untracked ones are
					// just reported.
					if (isDownloadPending(key)) {

						removePendingDownload(key);

						// The pending download has been recorded, so send
						// the notification that the file has been
						// downloaded.
						broadcastDownloaded(key, path);

						finishOneDownload();

					} else {

						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.KEY");
				if (key != null && key.length() > 0 && isDownloadPending(key)) {

					removePendingDownload(key);
					finishOneDownload();
				}
			} else if ("com.Vellenia.nokiaringthone.jamandulu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.KEY");
				if (key != null && key.length() > 0 && isDownloadPending(key)) {

					removePendingDownload(key);
					finishOneDownload();
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUDIO_CACHE_FILENAME");
			// True when the download was requested for the current cache file. Exactly one of the
			// action blocks below matches.
			final boolean inCache = (filename != null && filename.equals(currentFile));
			if ("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				if (inCache || cacheMap.containsItem(url)) {
					String path = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH");
					cacheMap.setStatus(url, CacheItem.DownloadStatus.DOWNLOADING);
					// Tracking here also covers downloads that were not started through
					// download().
					trackPendingDownload(url);
					Intent out = new Intent();
					out.setAction("com.Vellenia.nokiaringthone.jamandulu.AudioCache.broadcast.DOWNLOADING");
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI", url);
					out.putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(out);
				}
			}
			if ("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}

				boolean inQueue = false;

				if (inCache || cacheMap.containsItem(url)) {
					String path = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH");

					cacheMap.setDownloaded(url, true);
					cacheMap.setStatus(url, CacheItem.DownloadStatus.DOWNLOADED);

					boolean autoplay = intent.
							getBooleanExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = (PendingIntent)
								intent.getParcelableExtra("com.Vellenia.nokiaringthone.jamandulu.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}

					// Worked out before removePendingDownload, which would make isDownloadPending
					// return false.
					inQueue = inCache || isDownloadPending(url);
					removePendingDownload(url);

					broadcastDownloaded(url, path);

					if (inQueue) {
						finishOneDownload();
					}
				}
				// For another cache file, the update goes to AudioCacheUpdater, whose SAVED
				// broadcast then finishes the pending download. When the URL is also in the
				// current map, both this block and the one above run.
				if (!inCache) {
					String path = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH");
					startUpdater(filename, url, path, intent);
				}
			}

			if ("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.PROGRESS".equals(action)) {

				final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				if (inCache || cacheMap.containsItem(url)) {

					final long progressBytes = intent.getLongExtra(
							"com.Vellenia.nokiaringthone.jamandulu.extra.PROGRESS_BYTES", 0);
					final long totalBytes =
							intent.getLongExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TOTAL_BYTES", 0);

					String filePath = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH");
					String fileName = (filePath != null) ? getFileName(filePath) : "";

					// Byte counts are passed as they are, so 1048576 of 4194304 shows a
					// quarter-full bar. A missing TOTAL_BYTES extra gives 0.
					int progress = (int)progressBytes;
					int max = (int)totalBytes;
					boolean indeterminate = false;
					final Notification notification = getNotificationBuilder().
							setContentText(fileName).
							setProgress(max, progress, indeterminate).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}

				if (inCache || cacheMap.containsItem(url)) {

					cacheMap.setStatus(url, CacheItem.DownloadStatus.CANCELLED);

					// A download for the current cache file counts as queued even if it was never
					// tracked.
					final boolean inQueue = inCache || isDownloadPending(url);

					if (inQueue) {
						removePendingDownload(url);
						finishOneDownload();
					}
				}
			}

			if ("com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.ERROR".equals(action)) {

				final String url = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI");
				if (url == null || url.length() <= 0) {
					return;
				}
				if (inCache || cacheMap.containsItem(url)) {

					cacheMap.setStatus(url, CacheItem.DownloadStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(url, errorMessage);
					} else {
						broadcastError();
					}

					final boolean inQueue = inCache || isDownloadPending(url);

					if (inQueue) {
						removePendingDownload(url);
						finishOneDownload();
					}
				}
			}
		}
	}
}
