/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the loaded playlist with string-array resources, and saving it to a private
 * file. Each step records a PlaylistStatus in a field and in SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any component. Results go out as
 * LocalBroadcastManager broadcasts. The current playlist lives in a static field that a successful
 * load or expansion sets and that expand and save read, so those two expect an earlier load in the
 * same process. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running tasks and stops the service.
 */
package com.meldelia.szitti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelia.szitti.Playlist.PlaylistExpander;
import com.meldelia.szitti.Playlist.PlaylistExpander.ExpandState;
import com.meldelia.szitti.Playlist.PlaylistFile;
import com.meldelia.szitti.Playlist.PlaylistFile.SaveState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work runs sequentially on one worker thread, while onStartCommand and onDestroy run on the main
 * thread and touch the same task and status fields.
 */
public class Audio426893_PlaylistManager extends IntentService
{
    /**
     * Shared by every ACTION and BROADCAST constant below; the EXTRA keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.meldelia.szitti.Audio426893.PlaylistManager.";
    }

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent after a successful load, with EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load that was not cancelled returns no playlist; EXTRA_STATUS holds the status
     * name that says why, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent after a successful expansion, with EXTRA_PLAYLIST_ID but no filename.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent on cancellation or failure; it always carries EXTRA_STATUS, and EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID when the caller has one.
     */
    public static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    // extra (one or more) details of loading or saving of the resources

    public static final String EXTRA_FILENAME = "com.meldelia.szitti.PlaylistManager.extra.FILENAME";

    // extra: status

    public static final String EXTRA_STATUS = "com.meldelia.szitti.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of the string arrays that feed the expander; an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.meldelia.szitti.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meldelia.szitti.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldelia.szitti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldelia.szitti.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.meldelia.szitti.PlaylistManager.extra.PLAYLIST_ID";

    // if expanding, save after expansion?

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldelia.szitti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // if for loading, max age of file beyond which it's stale

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldelia.szitti.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread replaces these tasks while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile PlaylistFile playlistFileTask;
    private volatile PlaylistExpander playlistExpandTask;

    /**
     * Builds a load request for the given file; because the max-age extra is set explicitly, the
     * one-day default in onHandleIntent does not apply.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        final Intent intent = new Intent(Audio426893_PlaylistManager.ACTION_LOAD, null,
                context, Audio426893_PlaylistManager.class);
        intent.putExtra(Audio426893_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 ms disables the staleness check

        intent.putExtra(Audio426893_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    /**
     * In-memory copy of the status last written by setStatus; broadcasts read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and nothing here resets it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // the loaded playlist, only one per process

    private static Playlist loadedPlaylist;

    public Audio426893_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Audio426893_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is fresh enough; every
     * other path returns null and leaves the reason in the status. A cancelled or FAILED load
     * keeps whatever status the caller set, LOADING here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        this.playlistFileTask = new PlaylistFile();

        if (this.playlistFileTask != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // request rather than after a slow read.
                final long now = System.currentTimeMillis();
                this.playlistFileTask.load(this, filename);

                if (!this.playlistFileTask.isCancelled()
                        && (this.playlistFileTask.state != SaveState.FAILED))
                {
                    // playlist was loaded okay

                    // if a max age was supplied
                    // then verify the file's timestamp

                    final long diff = now - this.playlistFileTask.timestamp;
                    // A max age of 0 or less skips the check; otherwise a future timestamp
                    // (negative diff) or one older than the limit is stale. Example: limit
                    // 86400000 and a file written two days earlier give diff 172800000, so the
                    // status becomes STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {

                        // file is fresh, so use it

                        final Playlist pl = new Playlist(this.playlistFileTask);

                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // it.
                        AudioService.playlistLoaded(pl);

                        return pl;
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets its own status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // if failed or cancelled then return null
        // otherwise return as expected

        return null;
    }

    /**
     * Reads the status that setStatus stored in the same preferences file, or UNKNOWN when nothing
     * is stored yet. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        // default status is unknown

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get shared prefs that holds serialized status string

        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(
                        "com.meldelia.szitti.Audio426893.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // if key exists then de-serialize and assign enum to
            // local variable

            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other classes in the package replace the shared playlist that expand and save work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audio426893_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist()
    {
        return Audio426893_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return Audio426893_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio426893_PlaylistManager
                .readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio426893_PlaylistManager
                .readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained once here and used by every broadcast method.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks in-flight work cancelled when the service is destroyed, but a file task is left alone
     * while the status is SAVING.
     */
    @Override
    public void onDestroy()
    {
        // if not saving then cancel any pending file activity

        if (this.status != PlaylistStatus.SAVING
                && this.playlistFileTask != null)
        {
            // Only a task that is still loading or saving becomes CANCELLED; a DONE or FAILED
            // state is kept.
            if (this.playlistFileTask.state == SaveState.LOADING
                    || this.playlistFileTask.state == SaveState.SAVING)
            {
                this.playlistFileTask.state = SaveState.CANCELLED;
            }
        }

        // The expander is cancelled only while it is pending or running.
        if (this.playlistExpandTask != null
                && (this.playlistExpandTask.state == ExpandState.PENDING
                || this.playlistExpandTask.state == ExpandState.RUNNING))
        {
            this.playlistExpandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audio426893_PlaylistManager.ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio426893_PlaylistManager.EXTRA_FILENAME);

                // default max age is one day

                final long maxAge = intent.getLongExtra(Audio426893_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // BROADCAST_ERROR.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist pl = this.loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so even a playlist that did load is reported
                    // as CANCELLED_LOADING instead of being broadcast.
                    if (this.cancelled
                            || (this.playlistFileTask != null && this.playlistFileTask
                            .isCancelled())
                            || (this.playlistExpandTask != null && this.playlistExpandTask
                            .isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename);
                    }
                    else if (pl != null)
                        this.broadcastPlaylist(pl, filename);
                    else
                    {
                        // failed to load, the status tells why

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Audio426893_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, or see LOADING when the file task failed or was cancelled.
                        broadcastIntent.putExtra(
                                Audio426893_PlaylistManager.EXTRA_STATUS,
                                this.status.name());
                        broadcastIntent
                                .putExtra(
                                        Audio426893_PlaylistManager.EXTRA_FILENAME,
                                        filename);

                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename);
                }
            }
            else if (Audio426893_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted first, so isLoading and isSaving return true for the
                // whole expansion.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist pl = Audio426893_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                // expansion works on the loaded playlist, which may be missing

                if (pl != null)
                {
                    playlistId = pl.id;
                    expandedPlaylist = pl;
                }
                else
                {
                    // no load happened hence is error

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is still null here, so this error broadcast carries neither a
                    // filename nor an id.
                    this.broadcastError(playlistId);
                }

                if (expandedPlaylist != null)
                {
                    final int filesResId = intent.getIntExtra(
                            Audio426893_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            Audio426893_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Audio426893_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Audio426893_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent
                            .getStringExtra(
                                    Audio426893_PlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename; savePlaylist
                    // itself rejects a null or empty name with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(playlistFilename)
                            && intent
                            .getBooleanExtra(
                                    Audio426893_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel received before this point skips the expander entirely.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandedPlaylist.id);

                        expandedPlaylist = null;
                    }
                    else
                    {
                        final Resources res = this.getResources();

                        if (res != null)
                        {
                            // The expander gets the playlist's id and source URL; the rest of the
                            // metadata is copied onto it below.
                            this.playlistExpandTask = new PlaylistExpander(
                                    expandedPlaylist.id,
                                    expandedPlaylist.sourceUrl);

                            if (this.playlistExpandTask != null)
                            {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // copy the playlist properties to the expander

                                final PlaylistExpander expander = this.playlistExpandTask;
                                // These fields travel with the expander, and the result of
                                // expand(...).getResult() then replaces expandedPlaylist.
                                expander.name = expandedPlaylist.name;
                                expander.author = expandedPlaylist.author;
                                expander.description = expandedPlaylist.description;
                                expander.language = expandedPlaylist.language;

                                // expand the loaded playlist

                                expandedPlaylist = this.playlistExpandTask.expand(
                                        files, titles,
                                        descriptions, trackTypes)
                                        .getResult();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }

                    // A cancelled expander takes priority over any result and is reported as
                    // CANCELLED_EXPANDING with the loaded playlist's id.
                    if (this.playlistExpandTask != null
                            && this.playlistExpandTask.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives pl, the playlist read from the shared field at the
                        // start of this branch; the broadcast below stores and announces
                        // expandedPlaylist.
                        AudioService.playlistExpanded(pl);

                        // signal completion of the expansion

                        this.broadcastPlaylist(expandedPlaylist);

                        // The save runs only after the EXPANDED broadcast, so receivers hear of
                        // the expansion before BROADCAST_PLAYLIST_SAVED or a saving error.
                        if (saveAfter)
                        {
                            this.savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else if (Audio426893_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is in the shared field; if none was loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                final Playlist pl = Audio426893_PlaylistManager.loadedPlaylist;

                this.savePlaylist(pl, intent
                        .getStringExtra(Audio426893_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio426893_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Writes the playlist to an app-private file through a PlaylistFile, tracking its SaveState,
     * and broadcasts BROADCAST_PLAYLIST_SAVED on success. Every failure path, including a null
     * playlist or a null or empty filename, falls through to ERROR_SAVING and a BROADCAST_ERROR
     * with the filename.
     */
    private void savePlaylist(final Playlist expandedPlaylist, final String filename)
    {
        if (expandedPlaylist != null && filename != null
                && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFileTask = new PlaylistFile(expandedPlaylist);

            if (this.playlistFileTask != null)
            {
                try
                {
                    this.playlistFileTask.state = SaveState.SAVING;
                    DataOutputStream dos = null;

                    try
                    {
                        // MODE_PRIVATE replaces any existing file of that name in the app's files
                        // directory.
                        dos = new DataOutputStream(
                                new BufferedOutputStream(this
                                        .openFileOutput(filename,
                                                Context.MODE_PRIVATE)));

                        this.playlistFileTask.write(dos);
                        this.playlistFileTask.state = SaveState.DONE;
                    }
                    catch (final IOException e)
                    {
                        // The state becomes FAILED before the rethrow, so the task no longer reads
                        // as SAVING; the outer catch then turns the exception into ERROR_SAVING.
                        this.playlistFileTask.state = SaveState.FAILED;
                        throw e;
                    }
                    finally
                    {
                        // Flush and close run even after a write error, and the nested finally
                        // closes the stream when flush throws. An exception from either also
                        // reaches the outer catch, so ERROR_SAVING is reported even if the state
                        // already reads DONE.
                        if (dos != null)
                        {
                            try
                            {
                                dos.flush();
                            }
                            finally
                            {
                                dos.close();
                            }
                        }
                    }

                    this.setStatus(PlaylistStatus.SAVED);

                    // now that playlist saved ok then signal back
                    // completion of entire process [w/ response]

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(Audio426893_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent
                            .putExtra(
                                    Audio426893_PlaylistManager.EXTRA_FILENAME,
                                    filename);

                    this.broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here is the only way past the error status below.
                    return;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the name under STATUS in the preferences file that readStatus
     * uses; commit writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        // set the status persistently

        final SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.meldelia.szitti.Audio426893.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences
                    .edit();
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("STATUS", this.status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * With no filename the broadcast goes out as BROADCAST_PLAYLIST_EXPANDED.
     */
    private void broadcastPlaylist(final Playlist pl)
    {
        this.broadcastPlaylist(pl, null);
    }

    private void broadcastPlaylist(final Playlist pl, final String filename)
    {
        if (pl != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(Audio426893_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Broadcasting also makes pl the process-wide loaded playlist, which is how a load or
            // expansion becomes available to later EXPAND and SAVE requests.
            Audio426893_PlaylistManager.loadedPlaylist = pl;
            broadcastIntent
                    .putExtra(EXTRA_PLAYLIST_ID, pl.id);

            // A filename marks this as a load result: it is added as an extra and the action
            // switches to BROADCAST_PLAYLIST_LOADED.
            if (filename != null)
            {
                broadcastIntent.putExtra(
                        Audio426893_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastIntent
                        .setAction(Audio426893_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            }

            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(final String filename)
    {
        this.broadcastError(filename, null);
    }

    /**
     * Reads this.status when called, so each caller sets the status first to give receivers the
     * right reason.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(Audio426893_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio426893_PlaylistManager.EXTRA_STATUS,
                this.status.name());

        if (filename != null)
            broadcastIntent.putExtra(
                    Audio426893_PlaylistManager.EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(
                    Audio426893_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent reaches the worker
     * queue, so a cancel can reach work that onHandleIntent is still doing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        boolean cancelled = false;

        if (intent != null)
        {
            final String action = intent.getAction();
            cancelled = Audio426893_PlaylistManager.ACTION_CANCEL.equals(action);
        }

        if (cancelled)
        {
            // The flag and task states are set before stopSelf, so the worker sees the
            // cancellation the next time it checks.
            this.cancelled = true;

            if (this.playlistFileTask != null)
                this.playlistFileTask.state = SaveState.CANCELLED;

            if (this.playlistExpandTask != null)
                this.playlistExpandTask.cancel();

            // stopSelf() with no id stops the service whatever requests are still queued, and
            // onDestroy then cancels any remaining tasks.
            this.stopSelf();
        }

        // The cancel intent is still passed to IntentService and queued; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
