/*
 * Tests the screen's fixed playlist and the rules for moving through a playlist, both through the
 * screen's buttons and on Playlist directly. The helpers setModes, shown and rowTitle are shared
 * with PlaylistManagerTest. setModes writes the shuffle and repeat preferences the screen reads at
 * launch, so it must run before launch. shown and rowTitle read the list and the row text back
 * from the RecyclerView.
 */
package com.meldelia.szitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldelia.szitti.AudioItem.Source;
import com.meldelia.szitti.Playlist.AdvanceReason;
import com.meldelia.szitti.Playlist.RepeatMode;
import com.meldelia.szitti.Playlist.ShuffleMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fixed playlist of Audio426893 and the rules of moving through a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * commit, not apply, so the values are stored before the screen is launched and reads them.
     */
    static void setModes(Context context, ShuffleMode shuffle, RepeatMode repeat) {
        context.getSharedPreferences("com.meldelia.szitti.AudioActivity", Context.MODE_PRIVATE).edit()
            .putString("PLAYLIST_MODE", shuffle.name()).putString("REPEAT_MODE", repeat.name()).commit();
    }

    /** The list the screen shows: its adapter's playlist. */
    static Playlist shown(Audio426893 activity) {
        // Reads the playlist field of the recycler's TrackAdapter; the cast fails if the adapter
        // is of any other type.
        return ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    static String rowTitle(Audio426893 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // row is a child index among the laid-out rows, which matches the track index only while
        // every row fits, as with three tracks.
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void shippedArraysBecomeTheFixedPlaylist() {
        Host host = Host.start();
        // Non-default modes, so the asserts show that the screen took them from the preferences.
        setModes(host.app, ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        Audio426893 activity = host.launch(null).get();

        Playlist pl = shown(activity);
        assertEquals("Audio426893/playlist_855840_367906_426893", pl.id);
        assertEquals("Audio426893", pl.folder);
        assertEquals(Arrays.asList(
            new AudioItem("morning_tone.wav", "Morning Tone", "A bright tone at 880 Hz", Source.ASSET),
            new AudioItem("noon_tone.wav", "Noon Tone", "A clear tone at 660 Hz", Source.ASSET),
            new AudioItem("evening_tone.wav", "Evening Tone", "A soft tone at 440 Hz", Source.ASSET)),
            pl.items);
        assertEquals(ShuffleMode.SHUFFLE, pl.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, pl.repeatMode);
        // Compared as a set, so any order of 0, 1 and 2 passes.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(pl.shuffledItems));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Noon Tone", rowTitle(activity, 1));
        assertFalse(Playlist.isExpandable(activity));
    }

    @Test
    public void prevAndNextMoveTheCurrentRowAndShuffleMakesANewOrder() {
        Host host = Host.start();
        Audio426893 activity = host.launch(null).get();
        Playlist pl = shown(activity);
        // the service holds another screen's list, so nothing plays this one
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(host.app);
        other.fileName = "Other/playlist_other";
        // The service's list is named Other/playlist_other, not this screen's list.
        host.audioService.setPlaylist(other.build());
        View next = activity.findViewById(R.id.next);
        View prev = activity.findViewById(R.id.prev);

        // repeat off: no wrap either way
        int[] expected = {0, 1, 2, 2};
        for (int index : expected) {
            next.performClick();
            assertEquals(index, pl.currentIndex());
        }
        // Three prevs from row 2 give 1, 0, and 0 again.
        prev.performClick();
        prev.performClick();
        prev.performClick();
        assertEquals(0, pl.currentIndex());

        // off -> one track -> all tracks: now both wrap
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(RepeatMode.ALL_TRACKS, pl.repeatMode);
        // With all tracks, prev from row 0 wraps to 2, and next from 2 wraps back to 0.
        prev.performClick();
        assertEquals(2, pl.currentIndex());
        next.performClick();
        assertEquals(0, pl.currentIndex());

        // every switch to shuffle makes a new order, which next then follows
        Set<List<Integer>> orders = new HashSet<>();
        // Twenty clicks switch shuffle on and off in turn, so about ten orders are made out of 3!
        // = 6 possible ones; if every order were the same, the size check would fail.
        for (int i = 0; i < 20; i++) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            if (pl.shuffleMode == ShuffleMode.SHUFFLE) {
                assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(pl.shuffledItems));
                orders.add(pl.shuffledItems);
            }
        }
        assertTrue(orders.size() > 1);
        // Twenty toggles leave the mode as it was at launch; this click flips it once more. The
        // check expects next to take one step along shuffledItems, wrapping around since repeat is
        // still all tracks.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        List<Integer> order = pl.shuffledItems;
        int position = order.indexOf(pl.currentIndex());
        next.performClick();
        // For example, with order [2, 0, 1] and current row 1, position is 2, so next goes to
        // order[0] = 2.
        assertEquals((int) order.get((position + 1) % 3), pl.currentIndex());
    }

    @Test
    public void advanceFollowsRepeatModeAndPlayOrder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Host.start().app);
        builder.fileName = "Audio426893/playlist_rules";
        // Four entries, the third of type playlist, which stays out of the rows until an expand.
        builder.setTracks(new String[] {"a.wav", "b.wav", "http://example.org/list.m3u", "c.wav"},
            new String[] {"A", "B", "L", "C"}, new String[] {"", "", "", ""},
            new String[] {"asset", "asset", "playlist", "asset"});
        Playlist pl = builder.build();
        assertEquals(3, pl.size()); // the playlist entry waits for an expand
        // Before any shuffle, the play order is simply 0, 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), pl.shuffledItems);

        // end of track, repeat off: plays through, then stops on the last
        assertTrue(pl.advance(AdvanceReason.COMPLETED));
        assertEquals(0, pl.currentIndex());
        pl.setCurrentIndex(2);
        // On the last row with repeat off, advance returns false and leaves the index unchanged.
        assertFalse(pl.advance(AdvanceReason.COMPLETED));
        assertEquals(2, pl.currentIndex());
        pl.repeatMode = RepeatMode.ONE_TRACK;
        // With one track, a completed track replays the same row, but a manual advance is refused.
        assertTrue(pl.advance(AdvanceReason.COMPLETED));
        assertEquals(2, pl.currentIndex());
        assertFalse(pl.advance(AdvanceReason.MANUAL));
        pl.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(pl.advance(AdvanceReason.COMPLETED));
        assertEquals(0, pl.currentIndex());

        // shuffled: the play order is followed, and wraps at its ends
        pl.shuffleMode = ShuffleMode.SHUFFLE;
        // Trace: in order [2, 0, 1], row 0 sits at position 1. A manual advance goes to 1, a
        // completed one wraps to 2, and previous goes back to 1.
        pl.shuffledItems = Arrays.asList(2, 0, 1);
        pl.setCurrentIndex(0);
        pl.advance(AdvanceReason.MANUAL);
        assertEquals(1, pl.currentIndex());
        pl.advance(AdvanceReason.COMPLETED);
        assertEquals(2, pl.currentIndex());
        assertTrue(pl.previous());
        assertEquals(1, pl.currentIndex());
        pl.shuffleMode = ShuffleMode.SEQUENTIAL;
        // Back to sequential order, advance follows the rows, from 1 to 2.
        pl.advance(AdvanceReason.MANUAL);
        assertEquals(2, pl.currentIndex());
    }
}
