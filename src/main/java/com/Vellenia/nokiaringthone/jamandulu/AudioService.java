/*
 * Plays the current track of a Playlist with one MediaPlayer at a time, driven by actions sent to
 * onStartCommand and by the player's prepared, completion and error callbacks. PLAY either plays
 * an index of the current list or, for another list, fires that list's load intent and waits until
 * handOver brings the loaded list back on the main handler. Every state change is mirrored into
 * the playlist and announced by local broadcast. Track changes go through the playlist's next and
 * previous methods, so repeat and shuffle rules live there.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer: an asset from the playlist's folder, a
 * remote file or a live stream. It takes the PLAY, PAUSE, STOP, PREV and NEXT actions, tells its
 * state, position and now-playing text by local broadcasts, and moves on when a track ends as the
 * playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Vellenia.nokiaringthone.jamandulu.";

    /** The running instance, which a playlist manager's result reaches. */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;
    /**
     * A one-shot flag: play reads it and sets it back to true, so a false value affects only the
     * next play call.
     */
    private boolean continuePlayback = true;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the service, so handOver's runnable runs on the service's own thread and not on
     * the worker that delivered the playlist.
     */
    private final Handler handler = new Handler();
    /**
     * The id of the list a PLAY request is waiting for, with awaitedTrack as the index to play; it
     * is set in onStartCommand and cleared when that list arrives.
     */
    private String awaitedPlaylistId;
    private int awaitedTrack;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /** Called by a playlist manager's worker once a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager's worker once a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** A PLAY request that waits for its playlist plays once that playlist arrives. */
    private static void handOver(final Playlist playlist) {
        // The static field is read once, so an onDestroy that clears it in the meantime cannot
        // null the reference between the check and its use.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list that no PLAY is waiting for is dropped. Because the id is cleared
                    // after one hand-over, a later loaded or expanded copy of the same list is
                    // ignored.
                    if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.awaitedTrack);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With false, the next PLAY starts its track anew even when that track is paused. */
    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is ready: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote();
    }

    /** Milliseconds, or -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Listeners learn of the seek from this broadcast; when no track is prepared, nothing
            // happens and nothing is sent.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // An empty or null title falls back to the uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the method only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing index means track 0, and play also turns an out-of-range index into 0.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A load is fired only when both the id and the load intent are given and the current
            // list is a different one. Otherwise the current list plays the index, which also
            // covers PLAY without any list extras.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's list: its manager loads it, and handOver then plays the track.
                awaitedPlaylistId = playlistId;
                awaitedTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load never happens, and awaitedPlaylistId stays set, so a later arrival
                    // of that list would still play.
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE while a track is still Preparing is ignored.
            if (isPlaying()) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                // This makes play restart rather than resume. For example, in a one-track list,
                // previous keeps index 0; without this flag a paused track would simply resume.
                continuePlayback = false;
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL goes round past the last track even when repeat is OFF; next returns false
            // only for an empty list.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                continuePlayback = false;
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Plays the track at index (the first one for an index out of range); a paused one resumes. */
    private void play(int index) {
        // An empty or missing list reports an error and leaves the state unchanged.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when continuePlayback is set, the state is Paused and the index is the
        // current one. For example, PLAY of track 2 while track 2 is paused resumes it; PLAY of
        // track 3 builds a new player.
        boolean resume = continuePlayback && isPaused() && playlist.isCurrentIndex(index);
        continuePlayback = true;
        if (resume) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before a new one is made, so at most one MediaPlayer is held.
        release();
        playlist.setCurrentIndex(index);
        // This item is not null, since the list is non-empty and the index was checked above.
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset is opened as a descriptor with an offset and a length, because it lies
                // inside the app's package file. The descriptor can be closed once setDataSource
                // has it.
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Listeners see Preparing and the new title before prepareAsync; onPrepared later
            // moves the state to Playing.
            setState(State.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void failed() {
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek is made before start so playback begins at the requested point; then the
        // position is reset so later tracks start at zero.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With ONE_TRACK, next returns true without moving, so the same index plays again. The
        // state is Playing rather than Paused, so play builds a fresh player instead of resuming.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion for the failed track.
        failed();
        return true;
    }

    private void setState(State state) {
        this.state = state;
        // The playlist keeps its own copy of the state, which stays behind when the list is handed
        // elsewhere.
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching needs every category of the intent, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
