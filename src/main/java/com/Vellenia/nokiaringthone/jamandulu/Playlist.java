/*
 * Holds a list of AudioItems with a current index, which is -1 when no track is current, and the
 * repeat and shuffle modes that next reads to choose the following track. PlaylistExpander builds
 * a list from parallel string arrays and expands .pls and .m3u files into tracks. PlaylistLoader
 * writes a list to a private JSON file and reads it back; after load, isFinished tells whether
 * build may be called. AudioService moves through the list with next and previous and writes its
 * state into playerState.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes that decide
 * which track comes next. A list is built from a screen's track arrays by a PlaylistExpander and
 * kept in the app's private files by a PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One Random is shared by all lists for next and shuffle.
     */
    private static final Random random = new Random();

    /** The list's key, "folder/name"; a list is the same list as another with the same id. */
    public String id;
    public String name;
    /** The assets folder of the list's asset tracks. */
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String filenameRoot;
    public String filenameExtension;
    public String filenameSeparator;
    public boolean randomize;
    public String title;
    public String info;
    public String creator;
    public String location;
    public String dirPath;
    public String sourceUrl;
    public String sourceType;
    public int sourceFlags;
    public String format;
    public long createdAt;
    public long modifiedAt;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track is current; next moves from -1 to 0, and previous moves from -1 to the
     * last track.
     */
    private int currentIndex = -1;

    /**
     * The id is split at its last slash. For example, "sounds/ring/main" gives name "main" and
     * folder "sounds/ring"; "main" and "/main" both give folder "". A null id throws
     * NullPointerException.
     */
    Playlist(String id) {
        this.id = id;
        int slash = id.lastIndexOf('/');
        this.name = id.substring(slash + 1);
        this.folder = slash > 0 ? id.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The key of the track's entry in the audio cache: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From index 0 or -1 this goes to the last track; for example, with 3 tracks, index 0
            // becomes 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Moves to the next track. A track that came to its end is played again when one track
     * repeats, and the list ends after its last track unless all tracks repeat; the user's next
     * always goes round. A new round of a shuffled list is shuffled anew.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean completed = reason == AdvanceReason.COMPLETED;
        // ONE_TRACK repeats only when a track is current; with index -1 it falls through and
        // starts at track 0.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Only a completed track with repeat OFF ends the list; a MANUAL next always wraps.
        if (completed && repeatMode == RepeatMode.OFF) {
            return false;
        }
        // For example, 3 shuffled tracks with ALL_TRACKS at index 2: completion reshuffles the
        // tracks and restarts at 0.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(items, random);
        }
        currentIndex = 0;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // AudioItem does not override equals, so indexOf finds this exact object again after the
        // shuffle.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Pairs are compared by uri, type and title through AudioItem.matches.
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list (the same id), whichever copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        // Unlike isSameAs, this is identity, so two loaded copies of one list do not match.
        return this == other;
    }

    public static boolean isDebugEnabled() {
        // True when the "Playlist" log tag is enabled at DEBUG level.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /** True when an entry of the arrays is a playlist file, which must be expanded into its tracks. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
            // The track types are read from trackTypesArrayRes alone; an unknown type name throws
            // IllegalArgumentException from Type.of.
            if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static String readText(InputStream in) throws IOException {
        try {
            // The delimiter "\\A" matches only at the start of input, so the whole stream comes
            // back as one token; an empty stream gives "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    static void writeText(Context context, String filename, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Builds a list from a screen's track arrays: each entry becomes a track, and a playlist file
     * (.m3u or .pls, in the list's assets folder or at a URL) becomes the tracks it names. A
     * screen makes one with its Context; a playlist manager makes one from the list's id and name.
     */
    public static class PlaylistExpander {
        /** The app, whose assets hold the asset playlist files; known once a screen made an expander. */
        private static volatile Context appContext;

        public String path;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String artwork;
        public String author;
        public String genre;
        public String filenameRoot;
        public String filenameExtension;
        public String filenameSeparator;
        public boolean randomize;
        public String title;
        public String info;
        public String creator;
        public String location;
        public String dirPath;
        public String sourceUrl;
        public String sourceType;
        public int sourceFlags;
        public String format;
        public long createdAt;
        public long modifiedAt;
        /**
         * With no arrays set, build makes a list with no tracks.
         */
        private String[] files = {};
        /**
         * These arrays run in parallel with files and must be at least as long as it, since build
         * reads each of them at index i.
         */
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile because cancel and the state queries may run on another thread while build
         * runs.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int trackTypes) {
            Resources resources = context.getResources();
            return withResources(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(trackTypes));
        }

        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // Pending means build has not started, or not yet finished, and nothing cancelled it.
            return !running && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a build; may be called from another thread. */
        public void cancel() {
            cancelled = true;
        }

        /** The list, or null when cancelled. A playlist file that can't be read adds no tracks. */
        public Playlist build() {
            // The finally below marks the expander finished even when build throws.
            running = true;
            try {
                // path must be set first: the Context constructor leaves it null, and new
                // Playlist(null) throws.
                Playlist playlist = new Playlist(path);
                if (name != null) {
                    playlist.name = name;
                }
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.genre = genre;
                playlist.filenameRoot = filenameRoot;
                playlist.filenameExtension = filenameExtension;
                playlist.filenameSeparator = filenameSeparator;
                playlist.randomize = randomize;
                playlist.title = title;
                playlist.info = info;
                playlist.creator = creator;
                playlist.location = location;
                playlist.dirPath = dirPath;
                playlist.sourceUrl = sourceUrl;
                playlist.sourceType = sourceType;
                playlist.sourceFlags = sourceFlags;
                playlist.format = format;
                playlist.createdAt = createdAt;
                playlist.modifiedAt = modifiedAt;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Cancelling is checked between entries, so a playlist file that is being read is
                // read to its end first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(trackTypes[i]);
                    if (type != AudioItem.Type.PLAYLIST) {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        // Asset playlist files are looked up in the folder derived from path, the
                        // same folder AudioService uses for asset tracks.
                        playlist.items.addAll(readPlaylistFile(playlist.folder, files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A cancelled build returns null even when every entry was read.
                return cancelled ? null : playlist;
            } finally {
                running = false;
                finished = true;
            }
        }

        private static List<AudioItem> readPlaylistFile(String folder, String file) throws IOException {
            // "://" marks a URL; anything else is an asset path under the folder.
            boolean remote = file.contains("://");
            InputStream in = remote ? new URL(file).openStream()
                    : appContext.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                if (file.toLowerCase(Locale.US).endsWith(".pls")) {
                    // [playlist] FileN=, TitleN=, LengthN= (-1 for a stream)
                    Map<String, String> keys = new HashMap<String, String>();
                    for (String line; (line = reader.readLine()) != null; ) {
                        int equals = line.indexOf('=');
                        // Lines without '=' or that begin with it, such as "[playlist]", are
                        // skipped.
                        if (equals > 0) {
                            // Keys are lower-cased, so File1 and file1 are the same key; a later
                            // duplicate key replaces an earlier one.
                            keys.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                        }
                    }
                    // Numbering starts at 1 and stops at the first gap; for example, File1 and
                    // File3 give only the File1 track.
                    for (int n = 1; keys.containsKey("file" + n); n++) {
                        String title = keys.get("title" + n);
                        tracks.add(entry(keys.get("file" + n), title, "-1".equals(keys.get("length" + n))));
                    }
                } else {
                    // M3U: a path or URL a line, each after an optional "#EXTINF:seconds,title"
                    String title = null;
                    boolean stream = false;
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        // For example, "#EXTINF:-1,Radio" marks the next line as a stream titled
                        // Radio, while "#EXTINF:123,Song" marks a normal track titled Song.
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                            // The offset 8 is the length of "#EXTINF:", so the substring is the
                            // text between the tag and the first comma.
                            stream = line.substring(8, line.indexOf(',')).trim().equals("-1");
                            title = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // The title and stream flag are reset after each entry, so an EXTINF
                            // line applies only to the next path.
                            tracks.add(entry(line, title, stream));
                            title = null;
                            stream = false;
                        }
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        private static AudioItem entry(String uri, String title, boolean stream) {
            // A uri without "://" is an asset under the list's folder; a URL is a STREAM when its
            // length was -1, otherwise REMOTE.
            AudioItem.Type type = !uri.contains("://") ? AudioItem.Type.ASSET : stream ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE;
            // An empty or missing title falls back to the uri.
            return new AudioItem(uri, TextUtils.isEmpty(title) ? uri : title, "", type);
        }
    }

    /**
     * Saves a list as JSON in the app's private files and loads it again, with the time it was
     * saved. A load or save may be cancelled from another thread.
     */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        /**
         * Set from another thread to cancel, hence volatile; isCancelled compares against it.
         */
        public volatile CancelReason cancelReason;
        public long savedAtMillis;
        private Playlist playlist;
        /**
         * Left null by a load that found no usable JSON, which makes isFinished true.
         */
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                // openFileInput throws FileNotFoundException when the file is missing, and that
                // passes through unchanged.
                String text = readText(context.openFileInput(filename));
                try {
                    json = new JSONObject(text);
                    savedAtMillis = json.getLong("savedAt");
                } catch (JSONException e) {
                    json = null;
                }
            } finally {
                loading = false;
            }
        }

        /** True when the load has ended without a list to build: cancelled, or a file that holds none. */
        public boolean isFinished() {
            return json == null || isCancelled();
        }

        /**
         * Call this only after load, when isFinished is false; with json still null the first line
         * throws NullPointerException.
         */
        public Playlist build(Context context) throws IOException {
            try {
                // The constructor's name and folder, derived from the id, are overwritten by the
                // saved ones.
                Playlist playlist = new Playlist(json.getString("id"));
                playlist.name = json.getString("name");
                playlist.folder = json.getString("folder");
                // JSONObject.put with a null value removes the key, so a field saved as null is
                // missing here, and optString returns the null fallback.
                playlist.description = json.optString("description", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.author = json.optString("author", null);
                playlist.genre = json.optString("genre", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into IOException.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    playlist.items.add(item);
                }
                // The index is restored as it was saved, which may be -1.
                playlist.currentIndex = json.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs the constructor that takes a list; the no-argument constructor leaves the list
         * null.
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // savedAt records the time of this save; load reads it back into savedAtMillis.
                JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("author", playlist.author).put("genre", playlist.genre)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // The file is written as UTF-8 and replaces the earlier file.
                writeText(context, filename, json.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // The saving flag is cleared even when building the JSON or writing the file
                // fails.
                saving = false;
            }
        }
    }
}
