/*
 * Subclasses do their work in onHandleIntent on the IntentService worker thread. They read
 * EXTRA_FILENAME, check destroyed after the slow part and end by calling broadcast with a result
 * name. The name given to the constructor names the worker thread and also forms the action prefix
 * that receivers must match.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that load, save and update audio cache files, one request at a time. Each
 * answers with a local broadcast that carries the request's extras. A service started in the
 * foreground goes there at once; a request still waiting when the service is destroyed ends
 * CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.Vellenia.nokiaringthone.jamandulu.extra.FILENAME";
    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread;
     * volatile lets the worker see the change.
     */
    volatile boolean destroyed;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        // For example the name AudioCacheLoader gives the prefix
        // com.Vellenia.nokiaringthone.jamandulu.AudioCacheLoader.broadcast., so its LOADED result
        // has the action ending broadcast.LOADED.
        this.broadcastPrefix = "com.Vellenia.nokiaringthone.jamandulu." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // A foreground service has to post a notification through startForeground. This one
            // uses the audio_cache channel and R.id.audio_cache_notification as its id.
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** Sends the broadcast <code>name</code> (LOADED, SAVED, ...) with the request's extras. */
    final void broadcast(String name, Intent request) {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which request, for example which
        // FILENAME, a result belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
