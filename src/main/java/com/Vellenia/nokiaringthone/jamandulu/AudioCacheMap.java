/*
 * Holds CacheItem entries by URL in a ConcurrentHashMap. Getters fall back to an empty item for
 * unknown or null URLs. Each setter creates the entry on first use through edit and then reports
 * the entry's status. save and load move the whole map to and from a JSON text through Playlist's
 * text helpers.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries by URL. Each change is told to the status listener. A map is kept in the
 * app's private files as a JSON object of URL to item.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A shared empty map that is never made current. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why getItem and containsItem test the URL
     * first; the setters pass it to edit unchecked and need a non-null URL.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The cache directory, in the app's folder on the external storage. */
    public String getDirectory() {
        // For example the result is the external storage root followed by
        // Android/data/com.Vellenia.nokiaringthone.jamandulu/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** A file name of its own for the URL: its hash, then the name the URL suggests. */
    public String makeFileName(String url) {
        // For example a URL ending in /tones/ring.mp3 whose hashCode is 255 gives ff_ring.mp3. A
        // negative hash prints as eight hex digits, such as ffffffff for -1.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Never returns null, so callers can read fields such as cached or status without a check;
        // the fallback item is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean containsItem(String url) {
        return url != null && items.containsKey(url);
    }

    public boolean isDownloaded(String url) {
        return getItem(url).cached;
    }

    public CacheItem.DownloadStatus getStatus(String url) {
        return getItem(url).status;
    }

    /** The full local path of the URL's file, or "" when it has none. */
    public String getPath(String url) {
        String fileName = getItem(url).fileName;
        // An empty file name yields "" rather than the bare directory path.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public void setDownloaded(String url, boolean downloaded) {
        CacheItem item = edit(url);
        item.cached = downloaded;
        // Every setter reports the entry's current status, even when only the flag, progress or
        // file name changed, so listeners see every edit as a status call.
        changed(url, item);
    }

    public void setStatus(String url, CacheItem.DownloadStatus status) {
        CacheItem item = edit(url);
        item.status = status;
        changed(url, item);
    }

    public void setProgress(String url, int progress) {
        CacheItem item = edit(url);
        item.progress = progress;
        changed(url, item);
    }

    public void setFileName(String url, String filename) {
        CacheItem item = edit(url);
        item.fileName = filename;
        changed(url, item);
    }

    /** Copies every entry of <code>other</code> into this map; other's entries win. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so after a merge both maps hold the same CacheItem objects and
        // an edit through either shows in the other. No listener is told about merged entries.
        items.putAll(other.items);
    }

    /**
     * synchronized makes the get-then-put atomic, so two threads editing a new URL at once get the
     * same CacheItem instead of one replacing the other's.
     */
    private synchronized CacheItem edit(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem item) {
        // The listener is read once into a local, so setting the field to null between the check
        // and the call cannot cause a NullPointerException.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, item.status);
        }
    }

    /** Writes this map to the app's private file of the given name. */
    public void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Playlist.writeText(context, filename, json.toString());
    }

    /** Reads the app's private file of the given name; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // openFileInput throws FileNotFoundException for a missing file. It passes through
            // unwrapped, and AudioCacheLoader reports it as FILE_NOT_FOUND.
            JSONObject json = new JSONObject(Playlist.readText(context.openFileInput(filename)));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String url = keys.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing key throws JSONException. Either one fails the whole load as an
                // IOException, not just that entry.
                item.status = CacheItem.DownloadStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.items.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
