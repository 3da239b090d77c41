/*
 * Downloads one URL per queued intent to a file or folder on the IntentService worker thread and
 * reports each stage through local broadcasts that carry the request's extras. onStartCommand
 * handles cancel actions on the calling thread and passes every other intent to the IntentService
 * queue. onHandleIntent reads the extras and calls download, which holds a Wi-Fi lock around the
 * transfer. The cancel path, onDestroy and ProgressListener share a volatile cancelled flag, which
 * the transfer reads back from each progress report to stop early.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.Vellenia.nokiaringthone.jamandulu.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.Vellenia.nokiaringthone.jamandulu.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.Vellenia.nokiaringthone.jamandulu.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.Vellenia.nokiaringthone.jamandulu.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.Vellenia.nokiaringthone.jamandulu.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Vellenia.nokiaringthone.jamandulu.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.Vellenia.nokiaringthone.jamandulu.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.Vellenia.nokiaringthone.jamandulu.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.Vellenia.nokiaringthone.jamandulu.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.Vellenia.nokiaringthone.jamandulu.extra.ERROR_MESSAGE";
    public static final String BROADCAST_CANCELLED = "com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.Vellenia.nokiaringthone.jamandulu.FileDownloader.broadcast.ERROR";
    /**
     * Set in onCreate and used by every broadcast helper and by the listener, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by cancel requests on the main thread and by onDestroy, and read on the worker
     * thread after download returns.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the request the worker is handling, so onStartCommand can
     * match cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; the cancel path and onDestroy set its own flag so the running
     * transfer sees the cancel.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success or when an existing file is kept. Returns null for
     * missing parameters or after an I/O failure, once the error has been broadcast; a filename
     * that cannot be guessed throws instead.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent requestIntent) {
        if(fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        if(destinationFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if(fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, fileName);
        }

        // With overwrite off, an existing file counts as done: there is no transfer and no
        // DOWNLOADING broadcast, but onHandleIntent still reports it as DOWNLOADED.
        if(overwrite == false && destinationFile.exists()) {
            //skip
            return destinationFile;
        }

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the download goes ahead
                    // without the lock.
                    wifiLock.acquire();
                } catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(requestIntent != null) {
                    // Request extras are copied first so the fixed extras written after them
                    // replace any with the same name.
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, destinationFile.getAbsolutePath());
                this.broadcastManager.sendBroadcast(intent);
                // The listener gets its own copy of the request intent and receives the transfer's
                // progress callbacks.
                this.progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                FileTransfer.transfer(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
                return destinationFile;
            } catch(IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            // Runs on success, on I/O failure and on any thrown exception, so download never
            // returns with the lock still held.
            if(wifiLock != null) {
                if(wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            // putExtras(Intent) copies that intent's extras, so listeners receive the original
            // request fields.
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a transfer that is still running stop at its next progress
        // report.
        this.cancelled = true;
        if(this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if(this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled transfer reports CANCELLED rather than
        // DOWNLOADED even when a file was returned.
        if(this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }

        // A null file means download already broadcast the error, so nothing more is sent here.
        if(file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean timestampOK = true;
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side skips the check. Otherwise a cancel older than
                // the running request is ignored: with the running request at 2000 and the cancel
                // at 1500, timestampOK is false.
                if(cancelTimestamp != 0 && this.timestamp != 0) {
                    timestampOK = (cancelTimestamp >= this.timestamp);
                }
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the current one.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    this.cancelled = true;
                    if(this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                // A cancel request is not queued as a download.
                return START_NOT_STICKY;
            }
        }
        // Everything else is queued by IntentService and later handled by onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns FileTransfer callbacks into PROGRESS broadcasts and passes the cancel flag back to the
     * transfer.
     */
    private final class ProgressListener implements FileTransfer.TransferListener {
        private String uri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String uri, Intent requestIntent) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never less than 2 MiB. A 100 MiB total gives 5 MiB; a
            // 10 MiB total gives 512 KiB, which rises to 2 MiB. Before setTotalBytes the total is
            // 0, which also gives 2 MiB.
            return Math.max((int)(this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if(cancelled == false) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(this.requestIntent != null) {
                    intent.putExtras(this.requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, this.uri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // The flag is returned even when no broadcast was sent, so the transfer learns of a
            // cancel through this call.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
