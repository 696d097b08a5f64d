/*
 * Drives the Audio426893 screen's context menu against a JDK HttpServer on loopback, then checks
 * the cache service's item status, the files on disk, the foreground state and the local
 * broadcasts. setUp starts the server and a Host, takes the host's cache service, and collects the
 * cache's error and downloaded broadcasts and the loader's error broadcast into seen. The server
 * picks its answer by path prefix, so each test chooses a behaviour only through the file name it
 * adds. Tests call host.run() after each action so queued service work and broadcasts finish
 * before they assert.
 */
package com.meldelia.szitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelia.szitti.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache as the screen uses it, with a local HTTP server as the remote host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The shared cache file name the service is expected to use after the screen opens.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The screen's own older cache file, whose entries are merged into CACHE once and which is
     * then deleted.
     */
    private static final String OLD_CACHE = "Audio426893_cache.dat";
    /**
     * Body of every audio response: 40000 zero bytes. Tests compare the downloaded file size and
     * the progress maximum against this length.
     */
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    /**
     * Counted down by the server once a /slow response has sent its first 8192 bytes, so a test
     * can act while that transfer is still open.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds a /slow response after its first chunk until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService service;
    private ActivityController<Audio426893> controller;
    /**
     * Playlist index of the row last added by choose. select uses it as the menu item id.
     */
    private int row;
    /**
     * Intents caught by the receiver registered in setUp, in the order they arrived; saw searches
     * them.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /page are answered as text/html, so a download of that type can
            // be refused.
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // /missing gets a 404. A length of 0 makes HttpServer send the html reply chunked, so
            // it ends with no body bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, html ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow sends 8192 bytes, flushes so the client really receives them, then blocks
                // until release before sending the remaining 31808 bytes.
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 8192);
                    out.flush();
                    firstChunkSent.countDown();
                    // Waits at most 10 seconds, so a test that never releases still lets the
                    // handler finish.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 8192, AUDIO.length - 8192);
                } else if (!html && !path.startsWith("/missing")) {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = Host.start();
        service = host.cacheService;
        // One filter catches the cache's ERROR and DOWNLOADED actions and the loader's ERROR
        // action.
        IntentFilter filter = new IntentFilter("com.meldelia.szitti.AudioCache.broadcast.ERROR");
        filter.addAction("com.meldelia.szitti.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.meldelia.szitti.AudioCacheLoader.broadcast.ERROR");
        // The DEFAULT category is added so broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still parked inside a /slow response before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds the request URL from the port the server actually bound.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Adds a remote file to the screen's playlist and chooses a context-menu group on its row. */
    private String choose(int group, String name) {
        // The screen's playlist is read through its private field "playlist", so the row shows up
        // in the list the context menu acts on.
        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        playlist.items.add(new AudioItem(url(name), "Remote", "", AudioItem.Source.URL));
        // The new row is always the last one; select sends its index as the menu item id.
        row = playlist.size() - 1;
        select(group);
        return url(name);
    }

    private void select(int group) {
        // The menu item id carries the row and the group id carries the action. In these tests
        // group 12 downloads, 11 downloads and plays, 13 cancels and 19 deletes.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    /** Whether a broadcast seen had an action ending in suffix and an extra containing text. */
    private boolean saw(String suffix, String extra, String text) {
        for (Intent i : seen) {
            // Extras are keyed by "com.meldelia.szitti.extra." plus the short name the test
            // passes.
            String value = i.getStringExtra("com.meldelia.szitti.extra." + extra);
            // A broadcast that lacks the extra never matches, whatever text is asked for.
            if (i.getAction().endsWith(suffix) && value != null && value.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a cache file holding one entry that is marked downloaded and saved, under a made-up
     * "/x/" path derived from the key's hash.
     */
    private void write(String name, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, CacheStatus.DOWNLOADED);
        map.setPath(key, "/x/" + key.hashCode());
        map.setSaved(key, true);
        map.save(host.app, name);
    }

    private void restart() {
        controller.pause().stop().restart().start().resume(); // rebinds the cache service
        // Drains the work that reconnecting queued, such as the sync task, before the test
        // asserts.
        host.run();
    }

    @Test
    public void openingTheScreenSwitchesToTheSharedFileAndMergesTheOldOnce() throws Exception {
        write(CACHE, "http://a/1.mp3");
        write(OLD_CACHE, "http://a/2.mp3");
        controller = host.launch(null);
        assertEquals(CACHE, service.currentFilename);
        assertTrue(service.isItemCached("http://a/1.mp3"));
        assertTrue(service.isItemCached("http://a/2.mp3"));
        assertFalse(host.app.getFileStreamPath(OLD_CACHE).exists());
        write(OLD_CACHE, "http://a/3.mp3"); // a later old file is not merged again
        // After a restart the newly written old file is neither read nor deleted, which shows the
        // merge runs only once.
        restart();
        assertFalse(service.isItemTracked("http://a/3.mp3"));
        assertTrue(host.app.getFileStreamPath(OLD_CACHE).exists());
    }

    @Test
    public void downloadShowsProgressMarksTheItemAndSavesTheCache() {
        controller = host.launch(null);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.meldelia.szitti.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that one posted.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // Choosing group 12 on the new row starts a download of song.mp3.
        String url = choose(12, "song.mp3");
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isItemCached(url));
        File file = new File(service.getItemPath(url));
        // The file must sit under the cache's own directory.
        assertTrue(file.getPath().startsWith(service.cache.getCacheDirectory()));
        assertEquals(AUDIO.length, file.length());
        // The last progress notification reports 40000 of 40000 bytes.
        Notification last = progress.get(progress.size() - 1);
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // With its only download finished, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A new service reloads the file AudioCacheSaver wrote.
        AudioCacheService.closeCache(CACHE);
        // A service built separately opens CACHE by name and reads back the DOWNLOADED status that
        // was written to disk.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile(CACHE, false);
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, fresh.getItem(url).status);
        assertTrue(fresh.isItemCached(url));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() {
        controller = host.launch(null);
        String url = choose(11, "play.mp3");
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(url, host.audioService.currentItem().uri);
        assertEquals(AudioService.State.Playing, host.audioService.playbackState());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        controller = host.launch(null);
        String url = choose(12, "slow.mp3");
        // The download runs on the downloader's own thread while the cancel arrives.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1);
        // Waits until 8192 bytes have gone out, so the transfer is really in progress.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        select(13);
        // Group 13 must start the downloader with the CANCEL action.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.meldelia.szitti.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel is handed to the same downloader instance that is still blocked mid-download.
        downloader.onStartCommand(cancel, 0, 2);
        // Unblocks the server so the blocked read can go on and the cancel takes effect.
        release.countDown();
        // Idles the IntentService's worker looper, read through its private field, so both queued
        // commands are handled before the checks.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy();
        // Delivers the downloader's result to the cache service.
        host.run();
        assertEquals(CacheStatus.CANCELLED, service.getItem(url).status);
        String path = download.getStringExtra("com.meldelia.szitti.extra.TO_PATH");
        // After a cancel neither the target file nor its ".part" companion is left on disk.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anAlreadyCachedTrackLeavesTheForegroundAndALaterDownloadIsSaved() throws Exception {
        controller = host.launch(null);
        choose(12, "first.mp3");
        host.run();
        select(12); // asked again: already in the cache, no transfer starts
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
        String url = choose(12, "second.mp3");
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Read straight from disk, so this checks what was saved, not only the in-memory state.
        assertEquals(CacheStatus.DOWNLOADED, AudioCacheMap.load(host.app, CACHE).getStatus(url));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedWhenTheServiceEnds() throws Exception {
        controller = host.launch(null);
        String url = choose(12, "song.mp3");
        Intent save = shadowOf(host.app).getNextStartedService();
        // Delivers every started service, such as the download, until the AudioCacheSaver intent
        // comes up; that one is run by hand below.
        for (; !save.getComponent().getClassName().endsWith("AudioCacheSaver"); save = shadowOf(host.app).getNextStartedService()) {
            host.deliver(save);
        }
        // The saver writes the file; its result reaches the service only after the change below.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Moves the clock on by 1 ms so the change below does not share the save's time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        select(12); // asked again: already in the cache, its status changes
        host.run();
        // Destroying the service must write the newer READY status over the saved DOWNLOADED one.
        service.onDestroy();
        host.run();
        assertEquals(CacheStatus.READY, AudioCacheMap.load(host.app, CACHE).getStatus(url));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        controller = host.launch(null);
        String url = choose(12, "gone.mp3");
        host.run();
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());
        select(19);
        host.run();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void aRefusedTypeEndsAsAnError() {
        controller = host.launch(null);
        String url = choose(12, "page.mp3");
        host.run();
        assertEquals(CacheStatus.ERROR, service.getItem(url).status);
        assertTrue(saw("Cache.broadcast.ERROR", "FILE", "text/html"));
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsWrittenIntoItsOwnFile() throws Exception {
        controller = host.launch(null);
        String url = choose(12, "late.mp3");
        // The service switches files, as the screen does, before the download has run.
        AudioCacheService.saveCache(CACHE, service.cache);
        service.closeCache(CACHE);
        service.setCurrentFile("other.dat", false);
        host.run();
        // The new current file, other.dat, knows nothing of the item.
        assertFalse(service.isItemTracked(url));
        AudioCacheMap own = AudioCacheMap.load(host.app, CACHE);
        assertEquals(CacheStatus.DOWNLOADED, own.getStatus(url));
        assertTrue(own.isCached(url));
        assertTrue(new File(own.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The DOWNLOADED broadcast is still sent, with the source URL in FROM_URI.
        assertTrue(saw("Cache.broadcast.DOWNLOADED", "FROM_URI", url));
    }

    @Test
    public void syncMarksAnItemWhoseFileHasGoneAsNotSaved() {
        controller = host.launch(null);
        String kept = choose(12, "kept.mp3");
        String url = choose(12, "lost.mp3");
        host.run();
        assertTrue(service.isItemCached(url));
        assertTrue(new File(service.getItemPath(url)).delete());
        restart(); // connecting starts the sync task
        assertFalse(service.getItem(url).pinned);
        assertFalse(service.isItemCached(url));
        assertTrue(service.isItemCached(kept));
    }

    @Test
    public void activeDownloadsKeepTheServiceForegroundUntilZeroAndNeverBelow() {
        host.launch(null);
        // Two downloads make the count 2.
        service.download(url("a.mp3"), false, false, null);
        service.download(url("b.mp3"), false, false, null);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent first = shadowOf(host.app).getNextStartedService();
        // The first result brings the count to 1, so the service is still in the foreground.
        host.deliver(first);
        assertFalse(shadowOf(service).isForegroundStopped()); // one left
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Had this repeat taken the count to -1, the two downloads below would raise it only to 1
        // and the single delivery would drop it to 0, leaving the foreground too early; the next
        // assertion catches that.
        host.deliver(first); // a repeated result finds the count at zero and leaves it there
        host.run();
        service.download(url("c.mp3"), false, false, null);
        service.download(url("d.mp3"), false, false, null);
        host.deliver(shadowOf(host.app).getNextStartedService());
        assertFalse(shadowOf(service).isForegroundStopped());
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAndUnreadableCacheFilesAreReported() throws Exception {
        // Text that is not JSON is written to CACHE before launch, so loading it fails.
        Files.write(host.app.getFileStreamPath(CACHE).toPath(), "not json".getBytes());
        controller = host.launch(null);
        // The loader's error names the file that could not be read.
        assertTrue(saw("Loader.broadcast.ERROR", "FILENAME", CACHE));
        assertTrue(saw("Cache.broadcast.ERROR", "FILE", "")); // the screen goes on with an empty cache
        seen.clear();
        String url = choose(12, "missing.mp3");
        host.run();
        assertEquals(CacheStatus.ERROR, service.getItem(url).status);
        // The 404 status appears in the error's FILE extra.
        assertTrue(saw("Cache.broadcast.ERROR", "FILE", "404"));
        assertTrue(shadowOf(service).isForegroundStopped());
        choose(12, "missing-later.mp3");
        // The download fails only after the switch, and the service must still leave the
        // foreground.
        service.setCurrentFile("other.dat", false); // fails after a switch of cache files
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
