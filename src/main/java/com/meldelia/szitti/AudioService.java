/*
 * Runs playback as a started and bound service. Started intents drive the player through
 * onStartCommand, handlePlay and play into a MediaPlayer that prepares asynchronously, and
 * onPrepared, onCompletion and onError then move playback on. Every state change passes through
 * setState, which copies it into the playlist and broadcasts it. A playlist that isn't loaded yet
 * is requested through a PendingIntent and handed back on the main thread through the static
 * instance.
 */
package com.meldelia.szitti;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. Commands arrive as started intents
 * (START, PLAY, PAUSE, STOP, PREVIOUS, NEXT); bound clients read the state directly, and every
 * change is announced by a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state. */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_BASE = "com.meldelia.szitti.audio.action.";
    public static final String ACTION_START = ACTION_BASE + "START";
    public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    public static final String ACTION_STOP = ACTION_BASE + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String BROADCAST_BASE = "com.meldelia.szitti.broadcast.";
    public static final String BROADCAST_STATE = BROADCAST_BASE + "STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    public static final String BROADCAST_POSITION = BROADCAST_BASE + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.meldelia.szitti.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    public static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";

    /** The running service, which a loaded playlist is handed to; used on the main thread only. */
    private static AudioService instance;

    /** The index a PLAY without a valid track index plays. */
    int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /** The item the player holds; null when none. */
    private AudioItem currentItem;
    /** Whether the player has prepared the current item. */
    private boolean prepared;
    /** Whether any start command has arrived. */
    private boolean started;
    /** Whether the next PLAY starts the track over instead of resuming it. */
    private boolean newSession;
    /** The playlist a PLAY waits for, and the index it then plays. */
    private String pendingPlaylistId;
    /**
     * Starts at -1, the same value handlePlay reads when a PLAY carries no track index.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Stored so the static playlist callbacks can reach this service; onDestroy clears it only
        // while it still refers to this object.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set by any start command, even one with an unknown action or a null intent.
        started = true;
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT play only when the playlist agrees to move; otherwise the current
            // state stays as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // Not sticky: if the process is killed, the service isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Keeps a newer instance that already replaced this one from being cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String playAction() { return ACTION_PLAY; }
    public String pauseAction() { return ACTION_PAUSE; }
    public String stopAction() { return ACTION_STOP; }
    public String previousAction() { return ACTION_PREVIOUS; }
    public String nextAction() { return ACTION_NEXT; }

    /** Called on the playlist manager's thread when it has loaded a playlist file. */
    public static void playlistLoaded(Playlist pl) {
        handOver(pl);
    }

    /** Called on the playlist manager's thread when it has expanded a playlist. */
    public static void playlistExpanded(Playlist pl) {
        handOver(pl);
    }

    /** Gives the running service the playlist on the main thread, if a PLAY waits for it. */
    private static void handOver(final Playlist pl) {
        // Posting to the main looper moves the handover off the playlist manager's thread, so
        // pendingPlaylistId and the player are only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The id must match the playlist the PLAY waits for, so a playlist loaded for any
                // other reason, or after a newer PLAY ended the wait, is ignored.
                if (pl != null && service != null && service.pendingPlaylistId != null
                    && service.pendingPlaylistId.equals(pl.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(pl);
                    // The index the waiting PLAY asked for wins, and an invalid one falls back to
                    // startIndex, as in handlePlay.
                    service.play(pl.isValidIndex(service.pendingIndex) ? service.pendingIndex : service.startIndex);
                }
            }
        });
    }

    public State playbackState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state at once, because setState only updates the
            // playlist held at the time it runs.
            playlist.playbackState = state;
        }
    }

    public AudioItem currentItem() { return currentItem; }

    /** The title of the current item (its URI when untitled); "" without one. */
    public String currentTitle() {
        if (currentItem == null) {
            return "";
        }
        // An untitled item, such as a bare URL, shows its URI instead.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /** The position in the current track in milliseconds; -1 without a prepared track. */
    public int currentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** The length of the current track in milliseconds; -1 without a prepared track. */
    public int duration() { return prepared ? player.getDuration() : -1; }

    public boolean hasTrack() { return currentItem != null; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStarted() { return started; }

    /** Whether a remote item is playing. */
    public boolean isStreaming() { return isPlaying() && currentItem != null && currentItem.isRemote(); }

    /** Moves within the current track and tells the clients the new position. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Broadcasts only after a real seek; before the track is prepared the request is
            // dropped.
            broadcast(new Intent(BROADCAST_POSITION).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setNewSession(boolean newSession) { this.newSession = newSession; }

    /** PLAY: the asked track (else startIndex); the paused track resumes; a missing playlist is loaded first. */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Each PLAY ends any earlier wait, so only the latest request plays once its playlist
        // arrives.
        pendingPlaylistId = null;
        // A different playlist id means the wanted playlist isn't loaded yet: the request is
        // parked, the load intent is sent, and current playback is left alone until handOver picks
        // the request up.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, so a later handover for that id is
                    // ignored.
                    pendingPlaylistId = null;
                }
            }
            // Returns even when no load intent came with the PLAY, so such a PLAY is dropped.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        // Example: paused at index 2, a PLAY for 2 with the same item resumes, while a PLAY for 3,
        // a Stopped state, a changed item at 2 or a new session restarts through play.
        boolean sameTrack = !newSession && state != State.Stopped && index == playlist.currentIndex()
            && AudioItem.areEqual(currentItem, playlist.getItem(index));
        // The new-session flag covers one PLAY only.
        newSession = false;
        if (!sameTrack) {
            play(index);
        } else if (state == State.Paused) {
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                setState(State.Preparing); // onPrepared starts it
            }
        }
    }

    /** Opens the playlist's item at index and starts preparing it; onPrepared starts playback. */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            // A missing item stops playback rather than keeping the old track.
            stop();
            return;
        }
        // The order matters: the index and currentItem are set and TRACK_CHANGED is sent before
        // Preparing, so clients that get the state already know the track.
        playlist.setCurrentIndex(index);
        resetPlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                // Assets are opened by descriptor inside the playlist's folder, because
                // MediaPlayer can't open an asset by path.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri); // a path on the device or a URL
            }
            // prepareAsync returns at once, and preparation ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail(e.getMessage());
        }
    }

    private void pause() {
        // A pause while Stopped or already Paused does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused); // onPrepared then leaves it unstarted
        }
    }

    private void stop() {
        resetPlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcastNowPlaying(""); // clients show their no-track text
    }

    /** Stops after a source failed, then reports the failure (after the Stopped state). */
    private void fail(String detail) {
        AudioItem item = currentItem;
        resetPlayer();
        currentItem = null;
        setState(State.Stopped);
        String message = (detail != null && detail.length() > 0) ? detail : item.uri;
        if (item.title != null && item.title.length() > 0) {
            message = item.title + ": " + message;
        }
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Gives an idle player, creating it on first use. */
    private void resetPlayer() {
        // The listeners are attached once, when the player is created; reset keeps them, so later
        // calls only reset it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Cleared so position and duration read -1 until the new source is prepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparation left the state at Paused, so the track is prepared but not
        // started, and a later PLAY starts it directly.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
        // The now-playing text goes out even when the track isn't started, so clients show the
        // title of a paused track.
        broadcastNowPlaying(currentTitle());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist decides whether to move on, and a false answer stops
        // and clears the track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With no current item there is nothing to report; returning true tells MediaPlayer the
        // error was handled, so onCompletion isn't called.
        if (currentItem != null) {
            fail(null);
        }
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Kept in step so the playlist reports the same state as the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcastNowPlaying(String text) {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
