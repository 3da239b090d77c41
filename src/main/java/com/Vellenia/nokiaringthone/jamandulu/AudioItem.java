/*
 * Describes one playable track by its uri, text fields and source type, and carries it across
 * processes as a Parcelable. The type decides how AudioService opens the track and whether the
 * cache may keep it. Tracks are compared by uri, type and title only, not by object identity or
 * the other text fields.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its type tells where the sound comes from: a file in the app's assets,
 * a remote file, a live stream, or a playlist file that expands into entries.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track types array ("asset", "remote", "stream", "playlist"). */
        static Type of(String name) {
            // Trimming and upper-casing make " remote" and "Remote" both give REMOTE; a name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // The uri, title and description are empty strings rather than null, and the type is
        // ASSET.
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The item's path in the app's assets, under the playlist's folder when it has one. */
    public String getAssetPath(String folder) {
        // For example, folder "sounds" and uri "beep.mp3" give "sounds/beep.mp3"; a null or empty
        // folder leaves the uri unchanged.
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /** True when the uri is a network address, which is then worth sharing. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** A remote file can be kept in the cache; a stream cannot. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** The same track: the same uri, type and title. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so a track whose other text was edited
        // still matches.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean equal(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and an item are not.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel field for field. The
        // type goes last, as its constant name, so it must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is left null at first and set once the last string, written last, has been
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
