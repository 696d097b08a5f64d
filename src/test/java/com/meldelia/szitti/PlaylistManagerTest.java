/*
 * Tests the playlist manager service by running its intents under Robolectric and checking the
 * local broadcasts it sends. setUp starts a fresh Host, registers one receiver that records every
 * manager broadcast, and starts a loopback HTTP server whose base URL the tracks and m3u lists
 * point at. Each test runs an intent either through a newly built manager with handle, or through
 * the Host so the screen also sees the result. TestManager swaps the shipped track arrays for the
 * ones in its static map and can cancel itself in the middle of a load or an expand. tearDown
 * clears those static settings so they do not carry into the next test.
 */
package com.meldelia.szitti;

import static android.os.Looper.getMainLooper;
import static com.meldelia.szitti.Audio426893_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelia.szitti.AudioItem.Source;
import com.meldelia.szitti.Playlist.RepeatMode;
import com.meldelia.szitti.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Audio426893_PlaylistManager loading, expanding, saving and cancelling, alone and with the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One file name for every step, so what a save writes is what a later load reads.
     */
    static final String FILE = "Audio426893_playlist.json";

    /** The manager, reading the track arrays given here instead of the shipped ones. */
    public static class TestManager extends Audio426893_PlaylistManager {
        /**
         * Keyed by array resource id; getStringArray returns null for an id that was not put here.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        /**
         * volatile because the HTTP handler thread reads it to cancel the manager; set in
         * onCreate, so it holds the manager created last.
         */
        static volatile TestManager running;
        /**
         * When true, the manager cancels itself just after opening the playlist file, so the load
         * meets the cancel partway through.
         */
        static boolean cancelOnOpen;

        @Override
        public void onCreate() {
            super.onCreate();
            running = this;
        }

        void cancel() {
            // Sends ACTION_CANCEL through onStartCommand on the calling thread, which can be the
            // HTTP handler's thread, while the first intent is still running.
            onStartCommand(new Intent(ACTION_CANCEL, null, this, getClass()), 0, 2);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // The file is opened before the cancel, so a file that does not exist still fails as
            // NOT_FOUND rather than as a cancel.
            FileInputStream in = super.openFileInput(name);
            if (cancelOnOpen) {
                cancel();
            }
            return in;
        }

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Built on the same assets, metrics and configuration, so only getStringArray differs
            // from the real resources.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays.get(id);
                }
            };
        }
    }

    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        host = Host.start();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Broadcasts sent with the default category still match this filter because the filter
        // lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, and base is built from the address it chose.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
            + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        TestManager.arrays.clear();
        TestManager.cancelOnOpen = false;
    }

    private Intent intent(String action, String filename) {
        // Explicit intent to the real manager class; handle can still run it through TestManager
        // because buildIntentService takes the class as a separate argument.
        return new Intent(action, null, app, Audio426893_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent load(long maxAge) {
        // maxAge is in milliseconds; a saved file older than this loads as STALE.
        return intent(ACTION_LOAD, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Titles and descriptions always have three rows, while files and types come from the caller
     * and may be shorter. The method loads a skeleton playlist and asks the manager to expand it
     * and save the result.
     */
    private Intent expand(String[] files, String[] types) {
        TestManager.arrays.put(R.array.Audio426893_track_files, files);
        TestManager.arrays.put(R.array.Audio426893_track_titles, new String[] {"One", "Two", "Three"});
        TestManager.arrays.put(R.array.Audio426893_track_descriptions, new String[] {"d1", "d2", "d3"});
        TestManager.arrays.put(R.array.Audio426893_track_types, types);
        setLoadedPlaylist(skeleton("Audio426893/playlist_x"));
        return intent(ACTION_EXPAND, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
            .putExtra(EXTRA_FILES_RES_ID, R.array.Audio426893_track_files)
            .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio426893_track_titles)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio426893_track_descriptions)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio426893_track_types);
    }

    /**
     * An empty playlist whose id and folder come from fileName: "Audio426893/playlist_x" gives
     * folder "Audio426893", as the expand test checks.
     */
    private Playlist skeleton(String fileName) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.fileName = fileName;
        return builder.build();
    }

    /** Runs the intent through a new manager and returns the last broadcast. */
    private Intent handle(Class<? extends Audio426893_PlaylistManager> cls, Intent intent) {
        // Cleared first so the returned broadcast belongs to this intent. handleIntent runs on
        // this thread, and the idle then delivers what the manager posted. If the manager sent
        // nothing, the get below throws.
        broadcasts.clear();
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        // Strips the prefix and "broadcast.". For example, a NOT_LOADED broadcast with status
        // STALE reads "PLAYLIST_NOT_LOADED STALE", and one with no status extra ends in "null".
        return broadcast.getAction().replace(getActionPrefix() + "broadcast.", "") + " "
            + broadcast.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void screenShowsLoadedListAndExpandsWhenNotLoaded() throws Exception {
        // These preference modes differ from the saved file's ALL_TRACKS, so the checks below show
        // that the screen keeps its own repeat mode.
        PlaylistTest.setModes(app, ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
        Audio426893 activity = host.launch(null).get();
        Playlist saved = skeleton("Audio426893/playlist_saved");
        saved.items.add(new AudioItem(base + "a.mp3", "Saved A", "", Source.URL));
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        setLoadedPlaylist(saved);
        // Delivered through the Host, so the real manager writes the loaded playlist under FILE.
        host.deliver(intent(ACTION_SAVE, FILE));

        // One day of max age, so the file just written is fresh and loads.
        host.deliver(load(86400000L));
        assertEquals("Audio426893/playlist_saved", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_PLAYLIST_ID));
        // Lets the screen act on the loaded broadcast before its list is checked.
        host.run();
        Playlist pl = PlaylistTest.shown(activity);
        assertEquals("Audio426893/playlist_saved", pl.id);
        assertEquals(saved.items, pl.items);
        assertEquals("Saved A", PlaylistTest.rowTitle(activity, 0));
        assertEquals(RepeatMode.ONE_TRACK, pl.repeatMode);

        // Makes the file at least 10 ms old, older than the 1 ms limit on the next load.
        Thread.sleep(10);
        host.deliver(load(1));
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(broadcasts.get(broadcasts.size() - 1)));
        // The screen answered NOT_LOADED by starting an expand. Taking the intent off the queue
        // here lets the test run it through TestManager instead of the Host.
        Intent expandIntent = shadowOf(host.app).getNextStartedService();
        assertEquals(ACTION_EXPAND, expandIntent.getAction());
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "startProgressWhenReady"));

        // the list cannot be fetched: the expand fails and the spinner stops
        TestManager.arrays.put(R.array.Audio426893_track_files, new String[] {base + "gone.m3u"});
        TestManager.arrays.put(R.array.Audio426893_track_titles, new String[] {"Gone"});
        TestManager.arrays.put(R.array.Audio426893_track_descriptions, new String[] {""});
        TestManager.arrays.put(R.array.Audio426893_track_types, new String[] {"playlist"});
        // The server has no handler for gone.m3u, so the fetch gets a 404 and the expand ends in
        // an error.
        assertEquals("ERROR ERROR_EXPANDING", status(handle(TestManager.class, expandIntent)));
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "startProgressWhenReady"));
    }

    @Test
    public void loadChecksTheFileAge() throws Exception {
        setLoadedPlaylist(skeleton("Audio426893/playlist_x"));
        // A successful save or a fresh load carries no status extra, which is why these read
        // "null".
        assertEquals("PLAYLIST_SAVED null", status(handle(Audio426893_PlaylistManager.class, intent(ACTION_SAVE, FILE))));
        assertEquals("PLAYLIST_LOADED null", status(handle(Audio426893_PlaylistManager.class, load(60000))));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Thread.sleep(10);
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(handle(Audio426893_PlaylistManager.class, load(1))));
        // createLoadIntent's request loads the very file that was STALE at a 1 ms limit just
        // before.
        assertEquals("PLAYLIST_LOADED null", status(handle(Audio426893_PlaylistManager.class, createLoadIntent(app, FILE))));
        app.deleteFile(FILE);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(handle(Audio426893_PlaylistManager.class, load(60000))));
        // An empty file name is reported as a loading error, not as NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", status(handle(Audio426893_PlaylistManager.class, intent(ACTION_LOAD, ""))));
    }

    @Test
    public void expandReplacesPlaylistEntryByM3uEntriesAndSaves() {
        boolean[] during = new boolean[3];
        // The handler runs on the server's thread while the manager waits for the body, so the
        // three flags see the manager partway through the expand.
        server.createContext("/list.m3u", exchange -> {
            // another component asks while the list is fetched
            during[0] = isExpanding(app);
            during[1] = isLoading(app);
            during[2] = isSaving(app);
            // song_a.mp3 is relative to the list's URL. Duration -1 goes with the entry expected
            // as STREAM, and 123 with a plain URL track.
            byte[] body = ("#EXTM3U\n#EXTINF:123,Song A\nsong_a.mp3\n\n#EXTINF:-1,Radio\n" + base + "live\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        handle(TestManager.class, expand(new String[] {"one.wav", base + "list.m3u", base + "three.mp3"},
            new String[] {"asset", "playlist", "url"}));

        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        // While an expand with save-after runs, the manager reports expanding, loading and saving
        // all at once.
        assertTrue(during[0] && during[1] && during[2]);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertFalse(isSaving(app));
        Playlist pl = getLoadedPlaylist();
        assertEquals("Audio426893/playlist_x", pl.id);
        assertEquals("Audio426893", pl.folder);
        // The m3u row is replaced in place by its two entries, which take their titles from EXTINF
        // and have null descriptions. The other rows keep the title and description at their own
        // index, so the third row keeps d3.
        assertEquals(Arrays.asList(new AudioItem("one.wav", "One", "d1", Source.ASSET),
            new AudioItem(base + "song_a.mp3", "Song A", null, Source.URL),
            new AudioItem(base + "live", "Radio", null, Source.STREAM),
            new AudioItem(base + "three.mp3", "Three", "d3", Source.URL)), pl.items);
    }

    @Test
    public void savedFileLoadsBackEqual() {
        Playlist pl = skeleton("Audio426893/playlist_x");
        // Modes, current index, source URL, language and playback state are all set away from
        // their defaults, so every saved field must survive the round trip.
        pl.items.addAll(Arrays.asList(new AudioItem("one.wav", "One", "d1", Source.ASSET),
            new AudioItem(base + "r", "Radio", null, Source.STREAM), new AudioItem("/sdcard/x.mp3", "X", "", Source.FILE)));
        pl.items.get(0).artist = "Artist";
        pl.items.get(0).year = "2001";
        pl.shuffleMode = ShuffleMode.SHUFFLE;
        pl.shuffle();
        pl.repeatMode = RepeatMode.ONE_TRACK;
        pl.setCurrentIndex(2);
        pl.sourceUrl = base + "list.m3u";
        pl.name = "Name";
        pl.language = "hu";
        pl.playbackState = AudioService.State.Paused;
        setLoadedPlaylist(pl);
        handle(Audio426893_PlaylistManager.class, intent(ACTION_SAVE, FILE));
        // Cleared so the load below has to build the playlist from the file alone.
        setLoadedPlaylist(null);

        assertEquals(pl.id, handle(Audio426893_PlaylistManager.class, createLoadIntent(app, FILE)).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(fields(pl), fields(getLoadedPlaylist()));
    }

    /**
     * Compared as lists, so a failure prints every field side by side.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.fileName, p.folder, p.sourceUrl, p.ownerClass, p.name, p.author, p.description,
            p.language, p.repeatMode, p.shuffleMode, p.expandMode, p.expandState, p.playbackState, p.currentIndex(),
            p.items, p.shuffledItems);
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() {
        setLoadedPlaylist(skeleton("Audio426893/playlist_x"));
        handle(Audio426893_PlaylistManager.class, intent(ACTION_SAVE, FILE));
        // The save above left a file, so openFileInput succeeds and only then cancels.
        TestManager.cancelOnOpen = true;
        assertEquals("ERROR CANCELLED_LOADING", status(handle(TestManager.class, load(60000))));

        // the cancel comes while the list is being read
        server.createContext("/slow.m3u", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("#EXTM3U\n#EXTINF:5,A\n" + base + "a.mp3\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                TestManager.running.cancel();
                out.write(("#EXTINF:5,B\n" + base + "b.mp3\n").getBytes(StandardCharsets.UTF_8));
            }
        });
        assertEquals("ERROR CANCELLED_EXPANDING", status(handle(TestManager.class,
            expand(new String[] {base + "slow.m3u"}, new String[] {"playlist"}))));
        // Only the cancel broadcast is sent, with no EXPANDED or SAVED, even though the intent
        // asked to save.
        assertEquals(1, broadcasts.size());
    }
}
