/*
 * Drives the activity's context-menu "Track info" under Robolectric and checks the dialog's title,
 * status and description texts. Asset and file tracks get fake embedded metadata through
 * ShadowMediaMetadataRetriever. Live streams get a real local HttpServer that answers /7.html.
 * Each test starts a fresh Host, and host.run drains the queued work before a dialog is read. The
 * last tests call HtmlInfoTask directly to pin down how it parses a status page and how it handles
 * pages it cannot read.
 */
package com.meldelia.szitti;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The context menu's "Track info" for asset, file and live-stream tracks, and /7.html reading. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected texts are joined with this separator. The assertions hold only if the dialog builds
     * its lines with the same one.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Seven fields split on the first six commas only, so the title keeps its own comma. Per
     * statusPageParsing: current 12, online 1, peak 40, max 100, unique 9, bitrate 128, then the
     * title.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>";

    /**
     * Every server made by serve is kept here, so tearDown stops it even when a test fails part
     * way through.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
    }

    @After
    public void tearDown() {
        for (HttpServer s : servers) {
            // A delay of 0 closes the server at once without waiting for open exchanges.
            s.stop(0);
        }
    }

    @Test
    public void assetAndFileTracksShowEmbeddedMetadataWhereThereIsSome() throws Exception {
        Audio426893 a = host.launch(null).get();
        Playlist pl = playlist(a);
        // An asset is read through a descriptor into the packaged file. Its start offset is the
        // only part the transform below keeps.
        long offset = host.app.getAssets().openFd(pl.folder + "/" + pl.getItem(0).uri).getStartOffset();
        // Every file descriptor now maps to the key "asset@<offset>". The metadata registered
        // under that key is then found when the first track is read.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_TITLE, "Embedded tone");
        // The bitrate is stored in bits per second. The check below expects 1411000 to be shown as
        // 1411.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_BITRATE, "1411000");

        AudioItem asset = pl.getItem(0);
        Dialog d = trackInfo(a, 0);
        // Embedded metadata adds a blank line and then the embedded title under the playlist
        // title.
        assertEquals(asset.title + NL + NL + "Embedded tone", text(d, R.id.title_text));
        assertEquals(asset.description, text(d, R.id.description_text));
        assertTrue(text(d, R.id.shoutcast_text).contains(a.getString(R.string.metadata_bitrate, 1411)));

        AudioItem plain = pl.getItem(1);
        d = trackInfo(a, 1);
        assertEquals(plain.title, text(d, R.id.title_text));
        assertEquals(plain.description, text(d, R.id.description_text));
        // The second track has no metadata, so its status view is not visible and text() gives "".
        assertEquals("", text(d, R.id.shoutcast_text));

        // File tracks are looked up by their path as given, with no descriptor transform involved.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_TITLE, "Tagged song");
        d = trackInfo(a, add(a, new AudioItem("/sdcard/Music/song.mp3", "On device", "A file", AudioItem.Source.FILE)));
        assertEquals("On device" + NL + NL + "Tagged song", text(d, R.id.title_text));
        assertEquals("A file", text(d, R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongTitleAndServerStatus() throws Exception {
        Audio426893 a = host.launch(null).get();
        // The server only answers /7.html on the stream's host. Whatever follows the "/" in the
        // track uri does not change which status page is fetched.
        String uri = url(serve(200, STATUS)) + ";stream.mp3";
        Dialog d = trackInfo(a, add(a, new AudioItem(uri, "Radio", "Live talk", AudioItem.Source.STREAM)));

        // The song title comes from the seventh field of STATUS.
        assertEquals("Radio" + NL + NL + "Song, with a comma", text(d, R.id.title_text));
        // Current listeners are shown together with the unique count (12 and 9), followed by peak
        // 40, max 100 and bitrate 128.
        assertEquals(a.getString(R.string.metadata_status_online) + NL
                + a.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + a.getString(R.string.metadata_peak_listeners, 40) + NL
                + a.getString(R.string.metadata_max_listeners, 100) + NL
                + a.getString(R.string.metadata_bitrate, 128), text(d, R.id.shoutcast_text));
        assertEquals("Live talk", text(d, R.id.description_text));
    }

    @Test
    public void streamWithUnreadableStatusPageShowsTitleAndDescriptionOnly() throws Exception {
        Audio426893 a = host.launch(null).get();
        // /7.html answers 404, so no status is added. The title has no blank line and the status
        // view stays hidden.
        String uri = url(serve(404, "not here")) + "stream";
        Dialog d = trackInfo(a, add(a, new AudioItem(uri, "Radio", "Live talk", AudioItem.Source.STREAM)));

        assertEquals("Radio", text(d, R.id.title_text));
        assertEquals("", text(d, R.id.shoutcast_text));
        assertEquals("Live talk", text(d, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        Audio426893 a = host.launch(null).get();
        // requested opens when the server receives the request. answer holds back the reply until
        // the test releases it.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = serve(200, STATUS, requested, answer);
        ExecutorService background = Executors.newSingleThreadExecutor();
        // The task now runs on a real thread, so it is still blocked on the server while the
        // progress dialog is checked.
        ShadowPausedAsyncTask.overrideExecutor(background);
        String uri = url(server) + "stream";
        select(a, add(a, new AudioItem(uri, "Radio", "", AudioItem.Source.STREAM)));
        // Waiting here proves the task has started before the dialog is cancelled.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        host.run();
        // Releasing the reply only after the cancel lets the task finish after it has been
        // cancelled.
        answer.countDown();
        background.shutdown();
        assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
        // This second drain delivers anything the finished task posted back. No info dialog may
        // appear after the cancel.
        host.run();

        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreatedScreenReopensTheDialogWithSameTextAndScroll() throws Exception {
        ActivityController<Audio426893> controller = host.launch(null);
        Audio426893 a = controller.get();
        String uri = url(serve(200, STATUS)) + "stream";
        StringBuilder longText = new StringBuilder();
        // 80 lines make the content taller than the scroll view. ScrollView clamps scrollTo to its
        // range, so without them 300 would not stick.
        for (int i = 1; i <= 80; i++) {
            longText.append("Programme line ").append(i).append('\n');
        }
        Dialog d = trackInfo(a, add(a, new AudioItem(uri, "Radio", longText.toString(), AudioItem.Source.STREAM)));
        ScrollView scroller = d.findViewById(R.id.scrollview);
        scroller.scrollTo(0, 300);
        assertEquals(300, scroller.getScrollY());
        String[] before = {text(d, R.id.title_text), text(d, R.id.shoutcast_text), text(d, R.id.description_text)};

        // With ShadowManagedDialogs, the real Activity saves the managed dialog with the screen
        // state and shows it again in the new instance.
        controller.recreate();
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(d, again);
        assertTrue(again.isShowing());
        assertEquals(before[0], text(again, R.id.title_text));
        assertEquals(before[1], text(again, R.id.shoutcast_text));
        assertEquals(before[2], text(again, R.id.description_text));
        // The restored dialog must come back at the same scroll position, not reset to the top.
        assertEquals(300, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        PlaylistEntry e = HtmlInfoTask.parse("<html><body>12,1,40,100,9,128,Song, with a comma</body></html>");
        assertEquals(12, e.currentListeners);
        assertEquals(1, e.onlineStatus);
        assertEquals(40, e.peakListeners);
        assertEquals(100, e.maxListeners);
        assertEquals(9, e.uniqueListeners);
        assertEquals(128, e.bitrate);
        assertEquals("Song, with a comma", e.getDescription());
        // Upper-case tags, a head element, a trailing newline and an empty last field are
        // accepted. The empty field gives an empty description.
        e = HtmlInfoTask.parse("<HTML><head></head><body>0,0,3,50,0,64,</body></html>\n");
        assertEquals(64, e.bitrate);
        assertEquals("", e.getDescription());
        // Text that is not a status line, or a number field that will not parse, gives the shared
        // empty instance rather than a new entry.
        assertSame(PlaylistEntry.empty(), HtmlInfoTask.parse("<html><body>Server is down</body></html>"));
        assertSame(PlaylistEntry.empty(), HtmlInfoTask.parse("<html><body>1,1,x,4,5,6,title</body></html>"));
    }

    @Test
    public void statusPageThatCannotBeReadGivesEmptyEntry() throws Exception {
        // The first case gets a 500 reply. The second points at a server that is already stopped.
        // The third is not a valid URL.
        String missing = url(serve(500, "error")) + ";";
        HttpServer closed = serve(200, STATUS);
        String gone = url(closed);
        closed.stop(0);
        for (String uri : new String[] {missing, gone, "not a url"}) {
            PlaylistEntry[] result = new PlaylistEntry[1];
            new HtmlInfoTask(entry -> result[0] = entry).execute(uri);
            host.run();
            // The uri is the assertion message, so a failure shows which case broke.
            assertSame(uri, PlaylistEntry.empty(), result[0]);
        }
    }

    /** Picks "Track info" for the track as the context menu does and returns the shown dialog. */
    private Dialog trackInfo(Audio426893 a, int index) {
        // Returns only a visible dialog that is not the progress dialog, so callers know the task
        // has finished.
        select(a, index);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(d instanceof ProgressDialog);
        return d;
    }

    private void select(Audio426893 a, int index) {
        // The item id is the track index. Group 6 is what the assert below needs
        // onContextItemSelected to accept.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(a.onContextItemSelected(item));
        host.run();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden view counts as "", so the checks treat hidden and empty the same way.
        return (v.getVisibility() == View.VISIBLE) ? v.getText().toString() : "";
    }

    private static Playlist playlist(Audio426893 a) throws Exception {
        // Reads the private playlist field by name through reflection. Renaming the field breaks
        // every test that uses it.
        Field f = Audio426893.class.getDeclaredField("playlist");
        f.setAccessible(true);
        return (Playlist) f.get(a);
    }

    /** Appends a track to the shown playlist and returns its index. */
    private static int add(Audio426893 a, AudioItem item) throws Exception {
        Playlist pl = playlist(a);
        // The track is appended straight to the playlist's item list, so its index is the last
        // position.
        pl.items.add(item);
        return pl.items.size() - 1;
    }

    /** Serves /7.html on a free local port; with latches, it answers only when told. */
    private HttpServer serve(int code, String body, CountDownLatch... requestedAnswer) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only with both latches passed: it signals the request, then waits up to 5 seconds
            // for the release. If the release never comes, it answers after the timeout.
            if (requestedAnswer.length > 0) {
                requestedAnswer[0].countDown();
                try {
                    requestedAnswer[1].await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A cached pool keeps a handler blocked on the latch from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        return server;
    }

    private static String url(HttpServer server) {
        // The URL ends with "/", so callers append a path suffix directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
