/*
 * Plays the running screen's three tracks through Robolectric's ShadowMediaPlayer and checks the
 * service's state together with the controls and labels the user sees. pass() moves the main
 * looper's clock forward and then drains the host, so playback time, blinking and track completion
 * all follow simulated time. finishTrack seeks to half a second before the end and lets 600 ms
 * pass, so the completion handling runs. Context-menu actions are sent as menu items whose group
 * picks the action and whose id is the track index.
 */
package com.meldelia.szitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback as a user drives it in the running app, with Robolectric's media player as the device. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Host host;
    private AudioService service;
    private ActivityController<Audio426893> controller;
    private Audio426893 activity;

    @Before
    public void setUp() {
        // Each test gets a fresh Host; the audio service is the one it started.
        host = Host.start();
        service = host.audioService;
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch(null);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.run();
        pass(20); // one frame, so the list redraws
        assertEquals(AudioService.State.Playing, service.playbackState());
        assertEquals("Noon Tone", text(R.id.track_title));
        // The total time label shows 3:00 for the track.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The playing row is drawn with the current_row colour once the list has redrawn.
        assertEquals(ContextCompat.getColor(activity, R.color.current_row),
            ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void pauseKeepsThePositionAndBlinksPlayResumesStopResets() {
        launch(null);
        activity.onItemClick(0);
        host.run();
        pass(30000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.playbackState());
        int paused = service.currentPosition();
        // Allows up to a second past the 30000 ms passed, for the time the click itself takes.
        assertTrue(paused >= 30000 && paused < 31000);
        View time = activity.findViewById(R.id.time_current);
        pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        pass(5000);
        // Five more seconds while paused leave the position unchanged.
        assertEquals(paused, service.currentPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.playbackState());
        assertTrue(service.currentPosition() - paused < 1000); // on from where it paused
        assertEquals(View.VISIBLE, time.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, service.playbackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void nextAndPrevMoveAndPlaySeekBarSeeks() {
        launch(null);
        activity.onItemClick(0);
        host.run();
        click(R.id.next);
        assertPlaying(1, "Noon Tone");
        click(R.id.prev);
        assertPlaying(0, "Morning Tone");

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser true makes the change count as the user dragging, so the service seeks to 60000
        // ms and the bar and label follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.run();
        assertEquals(60000, service.currentPosition());
        assertEquals(60000, bar.getProgress());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void aFinishedTrackMovesOnByRepeatModeInShuffleOrder() {
        launch(null);
        activity.onItemClick(0);
        host.run();
        finishTrack(); // repeat off: on to the next
        assertPlaying(1, "Noon Tone");
        activity.onItemClick(2);
        host.run();
        finishTrack(); // repeat off: stops after the last
        assertEquals(AudioService.State.Stopped, service.playbackState());

        click(R.id.indicator_repeat); // one track
        activity.onItemClick(1);
        host.run();
        finishTrack();
        assertPlaying(1, "Noon Tone");
        assertTrue(service.currentPosition() < 1000); // started over

        click(R.id.indicator_repeat); // all tracks
        activity.onItemClick(2);
        host.run();
        finishTrack();
        assertPlaying(0, "Morning Tone");

        click(R.id.indicator_repeat); // off
        click(R.id.indicator_shuffle);
        // shuffledItems lists playlist indices in play order, so finishing order[0] must move on
        // to order[1].
        List<Integer> order = service.getPlaylist().shuffledItems;
        activity.onItemClick(order.get(0));
        host.run();
        finishTrack();
        assertEquals(order.get(1).intValue(), service.getPlaylist().currentIndex());
        assertEquals(AudioService.State.Playing, service.playbackState());
    }

    @Test
    public void aSourceThatCannotBeOpenedShowsItsErrorAndStops() {
        launch(null);
        AudioItem item = service.getPlaylist().getItem(1);
        item.source = AudioItem.Source.FILE;
        item.uri = "/sdcard/Music/gone.wav";
        // Makes ShadowMediaPlayer throw this IOException when the data source for that path is
        // set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("cannot open gone.wav"));
        activity.onItemClick(1);
        host.run();
        assertEquals(AudioService.State.Stopped, service.playbackState());
        assertEquals("Noon Tone: cannot open gone.wav", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextMenuPlayPauseStopAndRewindActOnTheService() {
        launch(null);
        select(14, 2);
        assertPlaying(2, "Evening Tone");
        select(16, 2);
        assertEquals(AudioService.State.Paused, service.playbackState());
        select(15, 2); // plays the paused track on
        assertEquals(AudioService.State.Playing, service.playbackState());
        pass(20000);
        select(18, 2);
        // Rewind returns to the start and resets the label after 20 s of play.
        assertTrue(service.currentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        select(17, 2);
        assertEquals(AudioService.State.Stopped, service.playbackState());
    }

    @Test
    public void theAutoPlayTrackOfTheLaunchIntentPlaysOnce() {
        launch(new Intent(host.app, Audio426893.class).putExtra("AutoPlayTrack", 2));
        assertPlaying(2, "Evening Tone");
        click(R.id.pause);
        controller.pause().stop();
        host.run();
        controller.start().resume(); // binds again
        host.run();
        assertEquals(AudioService.State.Paused, service.playbackState());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlays() {
        launch(null);
        Playlist shown = service.getPlaylist();
        // Hands the manager the list that the save request below writes.
        Audio426893_PlaylistManager.setLoadedPlaylist(shown);
        host.app.startService(new Intent(Audio426893_PlaylistManager.ACTION_SAVE, null, host.app,
            Audio426893_PlaylistManager.class).putExtra(Audio426893_PlaylistManager.EXTRA_FILENAME,
            "Audio426893_playlist.json"));
        host.run();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.fileName = "Other/playlist_1"; // another screen's list now plays
        // Four parallel arrays with one entry each give a one-track list.
        builder.setTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        service.setPlaylist(builder.build());

        Intent load = Audio426893_PlaylistManager.createLoadIntent(host.app, "Audio426893_playlist.json");
        host.app.startService(new Intent(service.playAction(), null, host.app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, shown.id)
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 7, load, 0)));
        host.run();
        // The list is a new object loaded from the file, not the one that was shown.
        assertNotSame(shown, service.getPlaylist());
        assertEquals(shown.id, service.getPlaylist().id);
        assertPlaying(2, "Evening Tone");
    }

    private void launch(Intent intent) {
        controller = host.launch(intent);
        activity = controller.get();
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.playbackState());
        assertEquals(index, service.getPlaylist().currentIndex());
        assertEquals(title, service.currentTitle());
        assertEquals(title, text(R.id.track_title));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void select(int group, int track) {
        // The group selects the action and the item id is the track index.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, track, 0, "item"));
        host.run();
    }

    /** Plays the last half second of the current track. */
    private void finishTrack() {
        // Starts 500 ms before the end, so the 600 ms that pass run the track out.
        service.seekTo(Host.TRACK_MILLIS - 500);
        pass(600);
    }

    private void pass(int millis) {
        // Advances the main looper's clock and runs what fell due, then drains the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
