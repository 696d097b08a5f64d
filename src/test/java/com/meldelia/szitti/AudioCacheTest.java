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
import org.robolectric.util.ReflectionHelpers;

/** The audio cache as the screen uses it, with a local HTTP server as the remote host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio426893_cache.dat";
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {CACHE, OLD_CACHE, "other.dat"}) {
            AudioCacheService.closeCache(name); // the registry is static and outlives a test
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, html ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 8192);
                    out.flush();
                    firstChunkSent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 8192, AUDIO.length - 8192);
                } else if (!html && !path.startsWith("/missing")) {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = Host.start();
        IntentFilter filter = new IntentFilter("com.meldelia.szitti.AudioCache.broadcast.ERROR");
        filter.addAction("com.meldelia.szitti.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.meldelia.szitti.AudioCacheLoader.broadcast.ERROR");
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
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Adds a remote file to the screen's playlist and returns its row. */
    private int addTrack(Audio426893 activity, String url) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(url, "Remote", "", AudioItem.Source.URL));
        return playlist.size() - 1;
    }

    private static void select(Audio426893 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private boolean sawError(String text) {
        for (Intent i : seen) {
            String file = i.getStringExtra("com.meldelia.szitti.extra.FILE");
            if (i.getAction().endsWith("ERROR") && file != null && file.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void write(Context context, String name, String key, CacheStatus status, String path)
            throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, status);
        map.setPath(key, path);
        map.setSaved(key, path.length() > 0);
        map.save(context, name);
    }

    @Test
    public void openingTheScreenSwitchesToTheSharedFileAndMergesTheOldOnce() throws Exception {
        write(host.app, CACHE, "http://a/1.mp3", CacheStatus.DOWNLOADED, "/x/1.mp3");
        write(host.app, OLD_CACHE, "http://a/2.mp3", CacheStatus.DOWNLOADED, "/x/2.mp3");
        ActivityController<Audio426893> controller = host.launch(null);
        AudioCacheService service = host.cacheService;
        assertEquals(CACHE, service.currentFilename);
        assertTrue(service.isItemCached("http://a/1.mp3"));
        assertTrue(service.isItemCached("http://a/2.mp3"));
        assertFalse(host.app.getFileStreamPath(OLD_CACHE).exists());
        // A later old file is not merged again.
        write(host.app, OLD_CACHE, "http://a/3.mp3", CacheStatus.DOWNLOADED, "/x/3.mp3");
        controller.pause().stop().restart().start().resume();
        host.run();
        assertFalse(service.isItemTracked("http://a/3.mp3"));
        assertTrue(host.app.getFileStreamPath(OLD_CACHE).exists());
    }

    @Test
    public void downloadShowsProgressMarksTheItemAndSavesTheCache() throws Exception {
        Audio426893 activity = host.launch(null).get();
        String url = url("song.mp3");
        int row = addTrack(activity, url);
        NotificationManager nm = (NotificationManager) host.cacheService.getSystemService(Context.NOTIFICATION_SERVICE);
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
        select(activity, 12, row);
        host.run();

        AudioCacheService service = host.cacheService;
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isItemCached(url));
        File file = new File(service.getItemPath(url));
        assertTrue(file.getPath().startsWith(service.cache.getCacheDirectory()));
        assertEquals(AUDIO.length, file.length());
        assertFalse(progress.isEmpty());
        Notification last = progress.get(progress.size() - 1);
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new service reloads the saved file.
        AudioCacheService.closeCache(CACHE);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile(CACHE, false);
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, fresh.getItem(url).status);
        assertTrue(fresh.isItemCached(url));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() {
        Audio426893 activity = host.launch(null).get();
        String url = url("play.mp3");
        int row = addTrack(activity, url);
        select(activity, 11, row);
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, host.cacheService.getItem(url).status);
        assertEquals(url, host.audioService.currentItem().uri);
        assertEquals(AudioService.State.Playing, host.audioService.playbackState());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Audio426893 activity = host.launch(null).get();
        String url = url("slow.mp3");
        int row = addTrack(activity, url);
        select(activity, 12, row);
        // The download runs on the downloader's own thread while the cancel arrives.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1);
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        select(activity, 13, row);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.meldelia.szitti.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(worker).idle();
        downloader.onDestroy();
        host.run();
        AudioCacheService service = host.cacheService;
        assertEquals(CacheStatus.CANCELLED, service.getItem(url).status);
        String path = download.getStringExtra("com.meldelia.szitti.extra.TO_PATH");
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        Audio426893 activity = host.launch(null).get();
        String url = url("gone.mp3");
        int row = addTrack(activity, url);
        select(activity, 12, row);
        host.run();
        File file = new File(host.cacheService.getItemPath(url));
        assertTrue(file.exists());
        select(activity, 19, row);
        host.run();
        assertFalse(file.exists());
        assertFalse(host.cacheService.isItemCached(url));
        assertEquals(CacheStatus.READY, host.cacheService.getItem(url).status);
    }

    @Test
    public void aRefusedTypeEndsAsAnError() {
        Audio426893 activity = host.launch(null).get();
        String url = url("page.mp3");
        select(activity, 12, addTrack(activity, url));
        host.run();
        assertEquals(CacheStatus.ERROR, host.cacheService.getItem(url).status);
        assertTrue(sawError("text/html"));
        assertFalse(new File(host.cacheService.getItemPath(url)).exists());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsWrittenIntoItsOwnFile() throws Exception {
        Audio426893 activity = host.launch(null).get();
        String url = url("late.mp3");
        select(activity, 12, addTrack(activity, url));
        // The service switches files, as the screen does, before the download has run.
        AudioCacheService service = host.cacheService;
        AudioCacheService.saveCache(CACHE, service.cache);
        AudioCacheService.closeCache(CACHE);
        service.setCurrentFile("other.dat", false);
        host.run();
        assertFalse(service.isItemTracked(url));
        AudioCacheMap own = AudioCacheMap.load(host.app, CACHE);
        assertEquals(CacheStatus.DOWNLOADED, own.getStatus(url));
        assertTrue(own.isCached(url));
        assertTrue(new File(own.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        boolean downloaded = false;
        for (Intent i : seen) {
            downloaded |= i.getAction().endsWith("DOWNLOADED")
                && url.equals(i.getStringExtra("com.meldelia.szitti.extra.FROM_URI"));
        }
        assertTrue(downloaded);
    }

    @Test
    public void syncMarksAnItemWhoseFileHasGoneAsNotSaved() {
        ActivityController<Audio426893> controller = host.launch(null);
        String url = url("lost.mp3");
        select(controller.get(), 12, addTrack(controller.get(), url));
        host.run();
        assertTrue(host.cacheService.isItemCached(url));
        assertTrue(new File(host.cacheService.getItemPath(url)).delete());
        controller.pause().stop().restart().start().resume(); // reconnecting starts the sync
        host.run();
        assertFalse(host.cacheService.getItem(url).pinned);
        assertFalse(host.cacheService.isItemCached(url));
    }

    @Test
    public void activeDownloadsKeepTheServiceForegroundUntilZeroAndNeverBelow() {
        AudioCacheService service = host.cacheService;
        host.launch(null);
        service.download(url("a.mp3"), false, false, null);
        service.download(url("b.mp3"), false, false, null);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent first = shadowOf(host.app).getNextStartedService();
        host.deliver(first);
        assertFalse(shadowOf(service).isForegroundStopped()); // one left
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
        // A repeated result finds the count at zero and leaves it there.
        host.deliver(first);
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
        Files.write(host.app.getFileStreamPath(CACHE).toPath(), "not json".getBytes());
        Audio426893 activity = host.launch(null).get();
        boolean loadFailed = false;
        for (Intent i : seen) {
            loadFailed |= i.getAction().equals("com.meldelia.szitti.AudioCacheLoader.broadcast.ERROR")
                && CACHE.equals(i.getStringExtra("com.meldelia.szitti.extra.FILENAME"));
        }
        assertTrue(loadFailed);
        assertTrue(sawError("")); // and the screen goes on with an empty cache
        seen.clear();
        String url = url("missing.mp3");
        select(activity, 12, addTrack(activity, url));
        host.run();
        assertEquals(CacheStatus.ERROR, host.cacheService.getItem(url).status);
        assertTrue(sawError("404"));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }
}
