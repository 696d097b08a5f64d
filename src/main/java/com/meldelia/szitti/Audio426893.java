/*
 * Runs a screen that lists one playlist of audio tracks, drives playback through a bound
 * AudioService, and keeps each track's download state in step through a bound AudioCacheService.
 * onStart binds both services and registers the local broadcast receivers, and onStop undoes all
 * of it, so the service fields and receivers are live only between those two calls. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio426893_PlaylistManager. The manager reports back through PLAYLIST_* broadcasts that swap in
 * a new Playlist and hand it to the service. Shuffle and repeat modes are kept in a private
 * preference file and written onto every playlist instance. Context menu actions set a track as a
 * ringtone, notification or alarm sound after a write-settings check and a storage-permission
 * request, share it, or open a track info dialog filled by background tasks.
 */
package com.meldelia.szitti;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the transport buttons and for the TrackAdapter row-click
 * and context-menu callbacks, which is why refreshList passes this three times when it builds the
 * adapter.
 */
public class Audio426893 extends AndromoActivity
    implements View.OnClickListener, TrackAdapter.ClickListener, TrackAdapter.ContextMenuListener {

    /** Permission request code to set item as ringtone. */
    private final int RINGTONE_PERMISSION_CODE = 1;
    /** Permission request code to set item as notification sound. */
    private final int NOTIFICATION_PERMISSION_CODE = 2;
    /** Permission request code to set item as alarm sound. */
    private final int ALARM_PERMISSION_CODE = 3;
    /** Activity result request code to prompt the user for permission to save ringtone. */
    private final int RINGTONE_REQUEST_CODE = 50;
    /** The base URI for commands to the audio service. */
    private final static String AUDIO_SERVICE_BASE_URI = "com.meldelia.szitti.audio";
    /** The broadcast intent action when the service state changes. */
    private final static String AUDIO_BROADCAST_STATE = "com.meldelia.szitti.broadcast.STATE_CHANGED";
    /** The broadcast intent action when the current track changes. */
    private final static String AUDIO_BROADCAST_TRACK_CHANGED = "com.meldelia.szitti.broadcast.TRACK_CHANGED";
    /** The broadcast intent action when the current position changes. */
    private final static String AUDIO_BROADCAST_POSITION = "com.meldelia.szitti.broadcast.POSITION_CHANGED";
    /** The broadcast intent action when  the audio service has an error. */
    private final static String AUDIO_BROADCAST_ERROR = "com.meldelia.szitti.broadcast.ERROR";
    /** The broadcast intent action when  the audio service has a new now playing text. */
    private final static String AUDIO_BROADCAST_NOW_PLAYING_TEXT = "com.meldelia.szitti.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /** The key for the track index value. */
    private final static String TRACK_INDEX_EXTRA = "com.meldelia.szitti.extra.TRACK_INDEX";
    /** The key for the player state value. */
    private final static String STATE_EXTRA = "com.meldelia.szitti.extra.STATE";
    /** The key for the seek position value. */
    private final static String SEEK_POSITION_EXTRA = "com.meldelia.szitti.extra.SEEK_POSITION";
    /** The key for a player type. */
    private final static String PLAYER_TYPE_EXTRA = "com.meldelia.szitti.extra.PLAYER_TYPE";
    /** The key for a cache filename. */
    private final static String AUDIO_CACHE_FILENAME_EXTRA = "com.meldelia.szitti.extra.AUDIO_CACHE_FILENAME";
    /** The key for autoplay of a downloaded item. */
    private final static String AUTOPLAY_EXTRA = "com.meldelia.szitti.extra.AUTOPLAY";
    /** The key for a playlist manager command prefix. */
    private final static String MANAGER_PREFIX_EXTRA = "com.meldelia.szitti.extra.PLAYLIST_MANAGER_PREFIX";
    /** The playlist filename for PlaylistManager. */
    private final static String PLAYLIST_FILENAME = "Audio426893_playlist.json";
    /** The base filename for the spare cache + PlaylistManager. */
    private final static String CACHE_BASE_FILENAME = "Audio426893_cache";
    /** The extension for the spare cache file. */
    private final static String CACHE_EXTENSION = ".dat";
    /** The name of the shared audio cache file. */
    private final static String NEW_CACHE_FILENAME = "audio_cache" + CACHE_EXTENSION;
    /**
     * Folder prefix of the fixed playlist's file name; onCreate and expandPlaylist both build the
     * identical path from it.
     */
    private final static String SAVED_FOLDER = "Audio426893";
    /** The preference file for this Activity. */
    private final static String ACTIVITY_PREF_FILENAME = "com.meldelia.szitti.AudioActivity";
    /** The key for this activity's repeat mode preferences. */
    private final static String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    /** The key for this activity's shuffle mode preferences. */
    private final static String PREF_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /** The intent action to play from a gesture. */
    private final static String PLAY_ACTION = AUDIO_SERVICE_BASE_URI + ".action.PLAY";

    /** Context menu groups added by this activity. */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Track info is handled before the switch in onContextItemSelected. Its group number must
     * therefore not collide with any case in that switch, which also handles the numbers 11 to 19
     * as groups.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * IDs for the managed dialogs. The progress dialog is shown first and onPrepareDialog starts
     * the info task for it; the task's result makes showTrackInfo remove it and show the info
     * dialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 2;
    static final int DIALOG_INFO_PROGRESS = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so the lookup in isFlagEnabled runs once per process and every instance of this
     * activity reuses the cached answer.
     */
    private static AndromoActivity.FlagState sharedActivityState = new AndromoActivity.FlagState();

    /** Index of this activity in the activity class list. */
    int activityIndex = -1;
    /** A reference to the AudioService. */
    private AudioService audioService;
    /** Whether the AudioService is bound to this activity. */
    private boolean serviceBound = false;
    /** Whether we've requested binding our service. */
    private boolean bindRequested = false;
    /** A reference to the AudioCacheService. */
    private AudioCacheService audioCacheService;
    /** Whether the AudioCacheService is bound to this activity. */
    private boolean cacheServiceBound;
    /**
     * Each of the three receivers is non-null only while registered. onStart creates and registers
     * one only when it is null, and onStop unregisters it and nulls it, so a receiver is not
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Our local broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /** The playlist. */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private QueuedCacheTask queuedCacheTask;

    /** The permission code used while a permission request is pending. */
    private int permissionRequestCode = -1;
    /** The track index to be set as a ringtone, notification or alarm sound. */
    private int pendingTrackIndex = -1;

    /** The type of the audio player. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references are looked up lazily by the set* helpers. onStop nulls trackTitleView and
     * seekBar, so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private Toast toast = null;
    /** The information to display in the track info dialog. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
        trackInfoDescription;
    /** The current track info dialog scroll position. */
    int trackInfoScrollY;
    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /** The current status text (now playing text, for example). */
    private String statusText;
    /** The background color of the music controls. */
    private int backgroundColor;
    /** The normal icon color for this Activity. */
    private int activeIconColor = 0xdfffffff;
    /** The inactive icon color for this Activity. */
    private int inactiveIconColor = 0xdfffffff;
    /** The AudioItem object that we're generating the track info dialog for. */
    AudioItem pendingTrackInfoItem;
    /** The AsyncTask that we're using to gather track information. */
    InfoTask trackInfoTask;
    /** Compared with a stream URI to decide whether to fetch its track info. */
    volatile String lastBadHtml;
    /** Toggled by the blinker to show or hide the current position while paused. */
    private boolean blinkOn = false;
    /** Which context menu items are offered. */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /** Whether the share action is shown in the action bar. */
    private boolean shareActionVisible = true;
    /** The handler for this Activity. */
    private final Handler handler = new Handler();
    /** A task that syncs the cache status of the playlist items. */
    private PlaylistSyncTask cacheSyncTask;
    /** The display rotation at creation time. */
    private int displayRotation = -1;
    /**
     * Reset to false in onCreate. When true, track 0 plays as soon as both the playlist and the
     * service are available (see onServiceConnected and refreshList).
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is set back to -1 once used, so a later reconnect does not
     * play it again.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist goes through PlaylistManager (load, expand, save) rather than being
     * built once from resource arrays. It is kept in instance state and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it sees the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh action whose action view is expanded and collapsed to act as the spinner. It is
     * null until the menu is created, and also when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    /** A connection between this activity and the audio service. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The service reference it yields can be null, and
            // each use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Set before updatePlaybackUi and playTrack run below, so both see the bound state.
            serviceBound = true;

            // Update the UI
            updatePlaybackUi();
            // If the service is already paused on this playlist, the blink starts here, so a track
            // paused before this connection shows the blinking position without waiting for a
            // Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                && audioService.playbackState() == AudioService.State.Paused) {
                // The running flag keeps a second blink runnable from being posted; a second one
                // would toggle the visibility twice per interval.
                if (!blinker.running) {
                    blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
                    blinker.running = true;
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance. Both then share one object, and the adapter shows the
                    // service's current index and order.
                    if (playlist.matches(servicePlaylist)) {
                        // Keep the service's list so that it keeps playing in its order.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setNewSession(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist; set it, because we're probably not playing yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setNewSession(false);
                }
                // Autoplay is used up here when the service connects after the playlist is ready.
                // An explicit index wins; otherwise track 0 plays if autoPlayPending is set.
                // Example: launched with AutoPlayTrack 3, playTrack(3) runs once and autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the modes stored in preferences, which can differ from the ones
            // the service was using.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /** A connection between this activity and the audio cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Points the cache service at the shared cache file. With no cache loaded it just
            // switches files. With one loaded under another name, that file is saved and closed
            // first. The second argument to setCurrentFile is true only when no file name was set
            // yet.
            if (NEW_CACHE_FILENAME.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!NEW_CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(NEW_CACHE_FILENAME, true);
                        } else {
                            // Save and close the current cache before switching files.
                            AudioCacheService.saveCache(audioCacheService.currentFilename, audioCacheService.cache);
                            AudioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(NEW_CACHE_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(NEW_CACHE_FILENAME, false);
                }
            }
            // The activity's own spare cache file is passed to AudioCacheLoader with the
            // MERGE_AND_DELETE extra set to true. This happens only if the file is not reported as
            // missing and is not already the current file.
            String fileName = CACHE_BASE_FILENAME + CACHE_EXTENSION;
            if (fileName.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, fileName)
                && !fileName.equals(audioCacheService.currentFilename)
            ) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.meldelia.szitti.extra.FILENAME", fileName);
                intent.putExtra("com.meldelia.szitti.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The sync task reads audioCacheService, so it is started only here, after binding;
            // onStop cancels it.
            cacheSyncTask = new PlaylistSyncTask();
            cacheSyncTask.activity = Audio426893.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // queuedCacheTask belongs with the bound cache service, so it is dropped along with
            // it.
            cacheServiceBound = false;
            queuedCacheTask = null;
        }
    };

    /** Blinks the current position display to indicate that we're paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying()
     * is true, so the polling ends by itself after a pause or stop. It is posted through the seek
     * bar, so it runs on that view's handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.currentPosition();
                // -1 from currentPosition means no position is known, and the label then shows
                // 0:00 instead of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** A broadcast receiver to catch audio service broadcasts. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while the service holds a playlist matching ours.
            // Changes for another list, or ones arriving before binding, do not touch this
            // screen's controls.
            if (!isPlayingPlaylist()) {
                // These are broadcasts for a different playlist, ignore them.
                return;
            }
            if (AUDIO_BROADCAST_STATE.equals(action)) {
                String state = intent.getStringExtra(STATE_EXTRA);
                // The STATE extra must hold an AudioService.State name. Enum.valueOf throws for a
                // null or unknown string, and nothing here catches it.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing resets the position to 0 and shows the pause button before the
                    // audio starts, so the controls react at once to a new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.currentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink(); // in case we were paused, as with the lock screen
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink(); // in case we were paused, as with the lock screen
                        // On stop the title is blanked unless it already shows the no-track text;
                        // that text stays visible.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                        ) {
                            setTrackTitle(""); // blank it while we're not playing
                        }
                        break;
                    // Playing reruns the full UI update, which also sets the seek bar range from
                    // the new duration and starts the position poller.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink(); // in case we were paused, as with the lock screen
                        break;
                    case Paused:
                        // Paused starts the blink unless it is already running; Preparing, Stopped
                        // and Playing all call stopBlink.
                        updatePlayPauseButtons(false);
                        if (!blinker.running) {
                            blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
                            blinker.running = true;
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so its rows show the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_BROADCAST_POSITION.equals(action)) {
                // Position updates are skipped while no seek bar is known, for example between
                // onStop and the next updatePlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT.equals(action)) {
                String text = intent.getStringExtra("com.meldelia.szitti.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A text that arrives while the
                // service is stopped becomes an empty title, unless the current title is the
                // no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.playbackState() == AudioService.State.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))
                ) {
                    text = ""; // blank it while we're not playing
                }
                setTrackTitle(text);
            } else if (!AUDIO_BROADCAST_TRACK_CHANGED.equals(action) && AUDIO_BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra("com.meldelia.szitti.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** A broadcast receiver to catch cache service broadcasts. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** A broadcast receiver to catch ringtone set broadcasts. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** A broadcast receiver to catch playlist manager broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because the new instance's match
                // against the service list may differ. A service with no playlist counts as
                // playing ours.
                boolean playingPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The modes come from preferences and are written onto the loaded playlist, so the
                // stored user choice overrides whatever the playlist file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio426893_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service first gets the new list through updateServicePlaylist, which
                    // tries to keep its current track. It gets the list again below only when it
                    // was playing this playlist.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back here. The expanded branch skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the paused blink the same way onServiceConnected does, since the
                    // new list may now match a paused service.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.playbackState() == AudioService.State.Paused) {
                        if (!blinker.running) {
                            blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
                            blinker.running = true;
                        }
                    }
                }
            } else if ("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist file might not have been saved yet, so re-expand it.
                expandPlaylist();
            } else if ("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio426893_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING needs action here:
                // it stops the spinner that expandPlaylist started.
                String stringId = intent.getStringExtra("com.meldelia.szitti.PlaylistManager.extra.STATUS");
                if (stringId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringId);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service before starting it, so pressing play
                    // makes this screen's list the one playing. It starts at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    playIntent.putExtra(TRACK_INDEX_EXTRA, (playlist != null) ? playlist.currentIndex() : 0);
                    playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent without checking which playlist the service holds.
                    Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With our list playing, the service moves to the previous track. Otherwise only
                // the local cursor moves and the list redraws, so the next play starts from the
                // chosen row.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // playlist isn't playing (maybe we haven't started it at all)
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as for previous, using a MANUAL advance on the local playlist.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // playlist isn't playing (maybe we haven't started it at all)
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The same resource array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio426893_activity_title); }

    @Override
    protected final boolean isFlagEnabled() {
        // Computed on the first call in the process and then shared through the static
        // sharedActivityState by every instance.
        if (!sharedActivityState.computed) {
            // cache the value
            sharedActivityState.value = ConfigUtils.getFlag(this) != null;
            sharedActivityState.computed = true;
        }

        return sharedActivityState.value;
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setThemeColors(int background, int iconColor) {
        // A background of -1 keeps the current control background; the icon colors are applied
        // either way.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen opened by requestWriteSettings.
        // If the permission is now granted and a request is still pending, the flow continues in
        // saveWithPermission, which may still ask for storage permission. Otherwise the pending
        // request is cleared.
        if (requestCode == RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when a track in the list is clicked. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
    }

    /** Fills the context menu for the track at the given index. */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each added item uses the track index as its item id and the action as its group id,
        // which is how onContextItemSelected gets both back. The header falls back to a generic
        // title when the index is valid but the item is null.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone hardware; notification, alarm and share need only
            // their menu flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info opens the progress dialog, and onPrepareDialog then starts the task for
        // pendingTrackInfoItem. The call counts as handled even when no item was found.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackInfoItem = trackItem;
                    showDialog(DIALOG_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type passes two gates. The first is the write-settings permission,
            // granted through requestWriteSettings and onActivityResult when missing. The second
            // is storage permission, inside saveWithPermission. The permission code carried along
            // decides which ringtone type is set at the end.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_PERMISSION_CODE, itemId);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_CODE, itemId);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_PERMISSION_CODE, itemId);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERMISSION_CODE, itemId);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_PERMISSION_CODE, itemId);
                    } else {
                        requestWriteSettings(ALARM_PERMISSION_CODE, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            // If the built text is empty, the share falls back to the listening-to
                            // string with this activity's title.
                            text = text.length() == 0
                                ? getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex))
                                : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play. A PendingIntent for AudioService carries the track index, the
            // playlist id, the manager's action prefix, the title, and a second PendingIntent that
            // reloads the playlist file. It is passed as the download's autoplay intent. Live or
            // non-cacheable items are skipped.
            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Extras are not part of PendingIntent matching, so a fresh request code
                        // from IdGenerator keeps an earlier PendingIntent with the same action and
                        // component, and its extras, from being reused.
                        int requestCode = IdGenerator.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent(PLAY_ACTION, null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, itemId);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        playIntent.putExtra("com.meldelia.szitti.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra(MANAGER_PREFIX_EXTRA, Audio426893_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.meldelia.szitti.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio426893_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.meldelia.szitti.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.meldelia.szitti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra(AUTOPLAY_EXTRA, true);
                                downloadIntent.putExtra("com.meldelia.szitti.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without autoplay, either directly or through a DOWNLOAD intent
            // when the cache service is not bound.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.meldelia.szitti.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancel needs the bound cache service to read the item's status. Only QUEUED or
            // DOWNLOADING items are cancelled, through a FileDownloader CANCEL intent that names
            // the URI, the current time and the current cache file.
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        String uri = trackItem.uri;
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.meldelia.szitti.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.meldelia.szitti.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                // Play the track.
                playTrack(itemId);
                return true;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; on any other row they do nothing.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setNewSession(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setNewSession(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Rewind: for the current track of the playing list, the service seeks to 0 and the
            // saved progress is set to 0. For any other row only the saved progress is reset,
            // which needs the cache service. The list redraws only when something changed.
            case 18:
                // Rewind the track to its beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setNewSession(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.meldelia.szitti.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts reach only receivers in this process; onStart registers all three
        // receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio426893_activity_title);
        }

        // The control bar is a ViewStub inflated with the music_controls layout. NO_ID as the
        // inflated id lets the inflated root keep the id from its own layout. The stub is hidden
        // if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // performance optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's position by matching its full class name against the package name
        // plus each array entry. For example, the entry "Audio426893" matches
        // com.meldelia.szitti.Audio426893. The value stays -1 when nothing matches; it feeds the
        // fallback title when sharing.
        if (activityIndex == -1) {
            // Find this activity's position in the activity class list.
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activities.length; i++) {
                if (className.equals(prefix + activities[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored, so the keys must match exactly. A saved
        // pendingTrackInfoItem means an info request was in progress, and the restored status text
        // is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is read from each new launch intent. autoPlayPending is reset here, so
            // only an explicit index triggers autoplay from a launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading, it will report back by broadcast, so nothing new is
        // started. Otherwise an expandable playlist is loaded from its file, and a fixed one is
        // built right here from the four track resource arrays.
        if (!Audio426893_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while a track info dialog is shown or being fetched, and one
                // day otherwise: 24 × 60 × 60 × 1000 = 86,400,000 ms. It reaches the manager as
                // MAX_AGE_MILLISECS.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            } else {
                // fixed playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = SAVED_FOLDER + "/playlist_855840_367906_426893";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.ARRAYS;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio426893_track_files);
                String[] titles = res.getStringArray(R.array.Audio426893_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio426893_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio426893_track_types);
                builder.setTracks(files, titles, descriptions, trackTypes);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                // A fixed playlist is built and shown at once, with no manager broadcast involved.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load, the flags are computed here because no saved state
            // supplies them; with saved state they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner back, deferred until the menu exists
            // if needed.
            if (Audio426893_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // Keeps the rotation from creation time; it stays -1 if no display was returned.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Create dialogs used by this activity
     *
     * @param dialogId The dialog id
     * @return The created dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;

        switch(dialogId) {

        case DIALOG_GET_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and its scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            result = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt
                        // after recreation and its scroll position is no longer saved.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_INFO_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the info task and forgets the pending item. removeDialog
                    // drops the cached dialog, so the next request builds and prepares a new one.
                    if (trackInfoTask != null) {
                        // User manually canceled the info task, cancel it and clean up.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_INFO_PROGRESS);
                    }
                }
            });
            result = pd;
            break;

        default:
            result = super.onCreateDialog(dialogId);
        }

        return result;
    }

    /** Called to create the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when visible and removed otherwise.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu setup and supplies the return value.
        return super.onOptionsMenuInflated(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Stop any running info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The action only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            // The scroll position is stored first, so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                // Save the current scroll position, then expand the playlist.
                savePlaybackState();
                expandPlaylist();
                done = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when there is a playlist; without one
                // they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share:
                {
                    // The share text is the service's current title in the listening-to string,
                    // plus the URI for a remote item. Without a track it is the playlist's current
                    // item through buildNowPlayingText, and otherwise the activity title.
                    String title = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String currentTitle = audioService.currentTitle();
                        if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, currentTitle);
                        }

                        AudioItem currentItem = audioService.currentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.currentIndex() != -1) {
                        title = buildNowPlayingText(playlist.currentItem());
                    }

                    title = title.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex))
                        : title;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(shareIntent);
                    done = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but leave done false, so the superclass also
                // receives the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is reported as handled even without a bound service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            default:
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    /** Called when the activity is paused. */
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, playback state and current index are stored on every pause, for
        // refreshList to restore.
        savePlaybackState();

        retainedInstance = false;
    }

    /** Called just before a dialog is shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

        case DIALOG_GET_TRACK_INFO:
            // The title is always filled, with a no-title string when empty. Artist, album, year,
            // stream status and description each have a header, a line and a text view. All three
            // are shown when that value is non-empty and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descHeader = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Scroll the view once it's laid out.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_INFO_PROGRESS:
            // Start the task that gathers the info for the pending item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose URI equals lastBadHtml, or is null, is not queried; it
                    // gets an empty entry straight away.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        InfoTask.Callback callback = new InfoTask.Callback() {
                            @Override
                            public void onResult(PlaylistEntry entry) {
                                showTrackInfo(item, entry);
                            }
                        };
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaylistEntry.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    InfoTask.Callback callback = new InfoTask.Callback() {
                        @Override
                        public void onResult(PlaylistEntry entry) {
                            showTrackInfo(item, entry);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset names are relative to the playlist folder when one is set;
                            // folder "music" and uri "a.mp3" open "music/a.mp3". If opening fails,
                            // the pending state is cleared and an empty result is posted.
                            String name = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(name);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // error opening asset
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, PlaylistEntry.empty());
                                }
                            });
                        }
                    } else {
                        // Any other item is read from its URI by FileInfoTask.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to get info for, so close the progress dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The removal is posted to the handler, so it runs after onPrepareDialog
                        // has returned.
                        removeDialog(DIALOG_INFO_PROGRESS);
                    }
                });
            }
            break;
        }
    }

    /** Called just before the options menu get displayed. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle menu item
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the submenu item matching the stored shuffle mode is checked.
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                MenuItem item;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    item = sub.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the correct repeat menu item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                MenuItem item;
                Playlist.RepeatMode mode = getRepeatMode();
                // An unknown repeat mode checks Off, just like OFF itself.
                switch (mode) {
                case OFF:
                    item = sub.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    item = sub.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    item = sub.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    item = sub.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the permission codes that saveWithPermission passes, so each grant
        // maps to one ringtone type and a denial does nothing. The pending state is cleared after
        // every result, including codes forwarded to the superclass.
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. An EXPANDED status starts a new expansion,
        // and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio426893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /** Called when the instance state needs to be restored. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is resumed. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets it back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called to save the instance state. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while an info request is running; onCreate reads its
        // presence as an info fetch in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing; onPrepareDialog
        // applies it again.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /** Called when the activity starts. */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this); // need to read this in here

        // bindRequested marks a bind in flight, so a second onStart before the connection arrives
        // does not bind again. onStop unbinds when either flag is set.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                AUDIO_SERVICE_BASE_URI + ".action.START",
                null, this, AudioService.class);
            // The START action and a player type of 0 travel with the bind. bindService delivers
            // this intent to the service's onBind, not onStartCommand.
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager with the default category. The actions
        // added to each filter must match the ones its receiver checks.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE);
            filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT);
            filter.addAction(AUDIO_BROADCAST_POSITION);
            filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldelia.szitti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldelia.szitti.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldelia.szitti.Audio426893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI
        updatePlaybackUi();
    }

    /** Called when the activity stops. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved here unless a manager save is already running.
        if (playlistExpandable && !Audio426893_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads both services, so it is cancelled before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Take out the current track names, to be re-added onStart().
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so the next menu creation does
        // not restart it.
        stopRefreshAnimation();
    }

    /** Called when the user leaves the activity. */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Builds a Now Playing string for an AudioItem. */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song" with artist "Band" and nothing else gives "Song (Band)"; adding
        // album "Tour" gives "Song (Band, Tour)". A remote item adds a space and its URI. Without
        // a title, the URI alone is used. The result always passes through the listening-to
        // string, so an empty body still yields that string's text.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistSet = (artist != null && artist.length() > 0);
                boolean albumSet = (album != null && album.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);
                if (artistSet || albumSet || yearSet) {
                    title += " (";
                    if (artistSet) {
                        title += artist;
                        if (albumSet) {
                            title += ", " + album;
                        }
                        if (yearSet) {
                            title += ", " + year;
                        }
                    } else {
                        if (albumSet) {
                            title += album;
                            if (yearSet) {
                                title += ", " + year;
                            }
                        } else {
                            if (yearSet) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlaying = item.isRemote()
                    ? ((title.length() > 0)
                        ? title + " " + item.uri
                        : item.uri
                    )
                    : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
        // having no telephony.
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Loads the playlist using PlaylistManager.
     * @param maxAge the maximum allowable age of the playlist file, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcasts, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.meldelia.szitti.Audio426893.PlaylistManager.action.LOAD",
            null, this, Audio426893_PlaylistManager.class);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void updatePlaybackUi() {
        // onStop nulls seekBar, so it is found again on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service holds this playlist; otherwise
            // everything resets to the no-track state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration becomes the bar's maximum, so progress values are positions in
                    // the same unit that currentPosition and seekTo use.
                    seekBar.setMax(audioService.duration());
                    // The title is taken from the service only when no title view is known, or the
                    // status text is null or the no-track string, so a now-playing text set by
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Get the name of the current track
                        setTrackTitle(audioService.currentTitle());
                    }
                    // Display the current playback position
                    int pos = audioService.currentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.duration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The poller is started only while playing, and it stops rescheduling itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call replaces any earlier listener. A drag seeks the service only while our
                // list plays, and the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Display the position the user wants to move to
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink(); // just in case
                // going to leave the cursor where it is in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Our list counts as playing whenever the service holds a matching playlist, whether it is
        // actually playing, paused or stopped.
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.meldelia.szitti.Audio426893.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio426893_PlaylistManager.class);
        // A placeholder playlist with the fixed file name and the stored modes becomes the
        // manager's loaded playlist before the EXPAND intent is sent. The manager builds the
        // tracks from the resource IDs below and saves the result to PLAYLIST_FILENAME.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = SAVED_FOLDER + "/playlist_855840_367906_426893";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio426893_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426893_track_files);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426893_track_titles);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426893_track_descriptions);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426893_track_types);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation(); // just starts it if we have the menu item reference
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // no menu item yet, so start it once the menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Called when a playlist is ready. */
    private void refreshList() {
        // The adapter is created on first use; after that it is only pointed at the current
        // playlist.
        if (recyclerView == null) {
            return;
        }
        // Update the list's adapter
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            adapter.setPlaylist(playlist);
        }
        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position comes from the activity's own preferences, written by
            // savePlaybackState; a missing value scrolls to the top.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs here only when the service is already bound, and only if it is started or
        // is paused on a different list. An index takes priority over autoPlayPending. Without
        // either request the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /** Called when a track is selected. */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index moves first, so the service receives the list with the
            // chosen track already current.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is read through the adapter's playlist. If that gives no item at the index,
        // nothing is sent to the service.
        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(index);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist); // tell the service playback has started
                audioService.startIndex = 0;
                audioService.setNewSession(false);
                Intent intent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, index);
                startService(intent);
                // Clearing trackTitleView lets updatePlaybackUi take the new track's title from
                // the service.
                trackTitleView = null;
                // Make sure we're bound.
                if (!serviceBound) {
                    // When not bound, the same play intent is reused to bind, and
                    // onServiceConnected then updates the UI.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when there is no view, so onSaveInstanceState still keeps it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                // Sequential restores the plain shuffle icon in the inactive color. Shuffle only
                // recolors the existing icon with the active color.
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView  indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                // Off and all-tracks use the plain repeat icon, and one-track uses the repeat-one
                // icon. Only off uses the inactive color.
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            // The local list is reshuffled each time shuffle is turned on; turning it off only
            // changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listInUse = null;
        if (audioService != null) {
            listInUse = audioService.getPlaylist();
        }
        // The service's list, which can be the same object as ours after onServiceConnected, takes
        // our shuffled order when sizes allow, so both agree on the order. Otherwise it shuffles
        // on its own.
        if (listInUse != null) {
            listInUse.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!keepRunningShuffleOrder(playlist, listInUse)) {
                    listInUse.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf.
                editor.putString(PREF_SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Copies our shuffle order to the playing list when both have the same number of items. */
    private boolean keepRunningShuffleOrder(Playlist preferredList, Playlist listInUse) {
        boolean keepOrder = false;
        if (preferredList != null && listInUse != null) {
            // Copies when our list has a shuffled order and the service list is empty or the same
            // size. Example: 5 shuffled items against 5 service items are copied; against 4 the
            // method returns false and the caller reshuffles the service list.
            if (preferredList.shuffledItems != null && (listInUse.items == null || listInUse.items.size() == 0
                || preferredList.shuffledItems.size() == listInUse.items.size())) {
                listInUse.shuffledItems = new ArrayList<>(preferredList.shuffledItems);
                keepOrder = true;
            }
        }
        return keepOrder;
    }

    /** Gets the repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default for a missing entry, and an unknown stored name makes valueOf
            // throw. The playlist and service fallbacks below apply only when no preferences
            // object is returned.
            String name = prefs.getString(PREF_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            // The mode is set on the service, the local playlist, the indicator and the
            // preference, so all four agree.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default for a missing entry, and an unknown stored name makes
            // valueOf throw. The fallbacks below apply only without preferences.
            String name = prefs.getString(PREF_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Shows a message in a single reused toast. */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single toast is reused, so quick repeated toggles update the text shown instead of
            // queuing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Gets the shared preferences. */
    private SharedPreferences getPrefs() {
        // One named file shared by every instance of this screen; it is separate from
        // getPreferences, which holds the list position.
        return getSharedPreferences(ACTIVITY_PREF_FILENAME, MODE_PRIVATE);
    }

    /** Saves the last playback state (scroll position, player state and current track). */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the position in the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.meldelia.szitti.Audio426893.PlaylistManager.action.SAVE",
            null, this, Audio426893_PlaylistManager.class);
        intent.putExtra("com.meldelia.szitti.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the playlist stashed as its loaded playlist, so the stash must be set
        // before the SAVE intent is handled.
        Audio426893_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** Hands a newly loaded playlist to the audio service, keeping the current track if possible. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // same stays true when our playlist field is the service's instance, or when every
                // listed field is equal. Otherwise the new list may replace the service's one only
                // if it matches, and it keeps the playing track current.
                boolean same = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!EqualityUtils.areEqual(servicePlaylist.ownerClass, playlist.ownerClass)
                            || !EqualityUtils.areEqual(servicePlaylist.id, playlist.id)
                            || !EqualityUtils.areEqual(servicePlaylist.fileName, playlist.fileName)
                            || !EqualityUtils.areEqual(servicePlaylist.folder, playlist.folder)
                            || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            || !EqualityUtils.areEqual(servicePlaylist.expandMode, playlist.expandMode)
                            || !EqualityUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
                            || !EqualityUtils.areEqual(servicePlaylist.expandState, playlist.expandState)
                            || !EqualityUtils.areEqual(servicePlaylist.items, playlist.items)
                            || !EqualityUtils.areEqual(servicePlaylist.shuffledItems, playlist.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A non-matching new list would switch the service to another playlist, so the
                    // method returns and leaves the service's list alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's current index is kept when its item is still the playing item.
                    // Otherwise the new list is searched for an equal item, then for a
                    // case-insensitive URI match, and -1 means none. Example: a playing item found
                    // only by URI at index 2 gives index 2.
                    found: {
                        if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.currentItem())) {
                            AudioItem currentItem = audioService.currentItem();
                            if (currentItem != null) {
                                // Look for the playing item in the new playlist.
                                searched: {
                                    if (newPlaylist.items != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break searched;
                                            }
                                        }
                                    }
                                    // Reached only when the equality search found nothing or the
                                    // list has no items; a match breaks out before this line.
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching by URI.
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                // A URI match leaves the whole found block with
                                                // index pointing at that row.
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state.
                newPlaylist.playbackState = audioService.playbackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Fills the track info dialog fields from an item and its stream metadata. */
    private void fillTrackInfo(AudioItem item, PlaylistEntry entry) {
        String status;
        // An entry other than PlaylistEntry.empty(), compared by reference, supplies stream
        // metadata. Its description follows the title after a blank line. The status text lists
        // online state, current and unique listeners, peak, maximum and bitrate on separate lines.
        if (entry != null && entry != PlaylistEntry.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (entry.getDescription().length() > 0)
                ? item.title + newline + newline + entry.getDescription()
                : item.title;
            status = getString(
                    (entry.onlineStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners)
                + newline
                + getString(R.string.metadata_peak_listeners, entry.peakListeners)
                + newline
                + getString(R.string.metadata_max_listeners, entry.maxListeners)
                + newline
                + getString(R.string.metadata_bitrate, entry.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String path) {
        // Needs the cache service and a non-empty path before it touches the file system.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds our list, and exactly one of the two
        // buttons is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage, a valid index, a non-live item and, for
        // ringtones, a phone, and each failure has its own toast. SetRingtoneService does the work
        // with the item, the playlist folder and the type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.meldelia.szitti.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.meldelia.szitti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.meldelia.szitti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // The external storage is not mounted, so we can't use it.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M, writing system settings needs no runtime check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /** Sets the track as a ringtone, notification or alarm sound once storage write permission is granted. */
    private void saveWithPermission(int type, int trackIndex) {
        // Stored before any request, so onRequestPermissionsResult or the rationale dialog can
        // finish or clear it.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The permission code doubles as the request code; for example,
                            // NOTIFICATION_PERMISSION_CODE 2 comes back as requestCode 2 in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio426893.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                            break;
                        default:
                            // The Cancel button clears the pending request here, and back clears
                            // it through the cancel listener below.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Write permission has been granted. Proceed.
            switch (type) {
                case RINGTONE_PERMISSION_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the sound has been handed off.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Asks the user to allow this app to modify system settings. */
    private void requestWriteSettings(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package. The result comes back to
                        // onActivityResult under RINGTONE_REQUEST_CODE, which checks
                        // canWriteSettings again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.meldelia.szitti"));
                        startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE; dismissing
        // with back goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener);
        // Add a cancel button that uses the same listener.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /** Returns true if the URI differs from the one whose HTML info could not be used. */
    private boolean hasNewHtml(String htmlString) {
        // A null URI counts as not new, so such a stream is answered with an empty entry and no
        // task.
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    /** Shows the track info dialog for the item, from the UI handler. */
    void showTrackInfo(final AudioItem item, final PlaylistEntry entry) {
        // The task and pending item are cleared at once. The dialog swap is posted to the handler,
        // which belongs to the thread that created the activity, so it runs after the current
        // callback returns.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_INFO_PROGRESS);
                fillTrackInfo(item, entry);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_GET_TRACK_INFO);
                // A live stream that gave no usable info is not queried again.
                if (item.source.isLive() && entry == PlaylistEntry.empty() && hasNewHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    private void applyThemeColors(int iconColor) {
        // -1 takes the icon color from the toolbar theme, and if no theme is found the existing
        // activeIconColor stays. The inactive color is derived from the active one through the
        // theme, or equals it when there is no theme.
        if (iconColor == -1) {
            // Take the icon color from the toolbar theme.
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.wrapContext(this, themeResId));
                activeIconColor = iconColor;
            }
        } else {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.wrapContext(this, themeResId), activeIconColor);
        }
        // Transport buttons, title and times get the active color. Shuffle and repeat start
        // inactive until their indicator methods recolor them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    private void stopBlink() {
        // Runs only when the time view is known. It removes pending blink runs and leaves the time
        // visible.
        if (currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Syncs the cache status of the playlist items with the files and the player. */
    final class PlaylistSyncTask
        extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the creator before execute; doInBackground reads this activity's fields from the
         * background thread.
         */
        Audio426893 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage also counts as mounted, because only file existence is
                // checked.
                boolean storageMounted = (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean onWifi = NetworkUtils.isOnWifi();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // currentItem is the service's item only when the service is playing our list.
                    AudioItem currentItem = isSame ? activity.audioService.currentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem;
                        // URIs are normalized and compared case-insensitively to decide which row
                        // is current.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }
                        if (activity.audioCacheService.isItemTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Pinned items lose their saved flag when the file is missing.
                            // Unpinned downloaded items are marked saved when the file exists, and
                            // reset to NONE when it does not.
                            if (cacheItem.pinned) {
                                if (!(storageMounted && activity.cachedFileExists(cacheItem.filePath))) {
                                    // A pinned item whose file is gone is no longer saved.
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // On Wi-Fi, queued cacheable non-live items are put back into the
                            // download queue. A PLAYING or STREAMING status on a row that is no
                            // longer current becomes STOPPED.
                            if (onWifi && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.audioCacheService.enqueueDownload(uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                && (!isSame || !isCurrentItem)) {
                                // The item is no longer the one being played.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped service leaves the row's status
                        // as it was.
                        if (isSame && isCurrentItem) {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // audio service is not bound to this Activity
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isItemTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemSaved(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any status was written, which decides whether onPostExecute redraws the
            // list.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
