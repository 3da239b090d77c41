/*
 * Handles one request at a time on the IntentService's worker thread. It reads the item, the asset
 * folder and the type from the intent extras, opens the source stream, writes the audio into
 * shared storage and registers it with the MediaStore, then makes it the system default for that
 * type. From Android Q the MediaStore creates the file and hands back a stream to fill. Before Q
 * the file is written directly and its path is given in DATA. In both cases a local broadcast
 * reports the outcome and carries all of the request's extras.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4):
 * copies it into the public Ringtones, Notifications or Alarms folder as such a sound of the
 * MediaStore and sets it with RingtoneManager. An asset is read from the assets, a URL from the
 * web and anything else as a local file. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Vellenia.nokiaringthone.jamandulu.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent; any value other than notification or
        // alarm also lands in the Ringtones folder, but only type 1 sets IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = new File(item.uri).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one IS_ flag is true for each of the three known types, and IS_MUSIC false
            // marks the copy as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Assets are looked up under folder, http and https URIs are matched
            // case-insensitively and opened over the web, and anything else is opened as a file
            // path.
            InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder))
                    : item.uri.matches("(?i)https?://.*") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the new entry under the chosen public folder, e.g.
                // Ringtones/.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when missing; if it cannot be made, FileOutputStream
                // throws and the request ends in ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // Before Q the store indexes a file that already exists at this path, so the file
                // is written before the insert, the reverse of the Q order.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // insert returns null when the provider adds no row; throwing here turns that into an
            // ERROR broadcast.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any IO or runtime failure, including a missing AUDIO_ITEM extra, replaces the
            // success intent, and the message is the exception's toString().
            result = new Intent(PREFIX + "ERROR").putExtra("com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra onto the reply, so a receiver can tell which item and type it
        // answers.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes both streams even when the copy
     * fails, out before in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
