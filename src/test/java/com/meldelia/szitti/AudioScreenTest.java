/*
 * Opens the Audio426893 screen under Robolectric and checks what a user sees: the shipped
 * three-track list and idle controls, the options and context menus, the shuffle and repeat
 * buttons and their state after recreation, and the share text. It also measures
 * AspectRatioImageView directly against a 200 by 100 bitmap, with and without a reference
 * ancestor. A new Host is started for each test instance, since the field initializer runs once
 * per test.
 */
package com.meldelia.szitti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The audio screen as it opens, its menus, its shuffle and repeat buttons, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final Host host = Host.start();

    @Test
    public void opensWithTitleTrackListAndIdleControls() {
        Audio426893 activity = host.launch(null).get();

        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The shipped list has three rows; row 1 is the second track.
        assertEquals(3, list.getChildCount());
        assertEquals("Noon Tone", text(list.getChildAt(1), R.id.row_title));
        assertEquals("A clear tone at 660 Hz", text(list.getChildAt(1), R.id.row_description));
        // When idle, play, prev, next and both mode indicators are shown, and pause is hidden.
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(activity.findViewById(R.id.music_controls), R.id.time_current));
        assertEquals("0:00", text(activity.findViewById(R.id.music_controls), R.id.time_total));
        assertEquals(activity.getString(R.string.no_track),
            text(activity.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void optionsMenuChecksTheModesAndGoToShowsItsToast() {
        Audio426893 activity = host.launch(null).get();
        activity.findViewById(R.id.indicator_repeat).performClick(); // OFF -> ONE_TRACK

        // The menu reflects the repeat mode set by the click above, while shuffle is still off.
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertTrue(menu.findItem(R.id.stop) != null);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The shipped list is fixed, so there is nothing to refresh.
        assertEquals(null, menu.findItem(R.id.refresh));

        // With no track playing, "go to current track" only shows a toast.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsChangeIconColourAndSurviveRecreation() {
        ActivityController<Audio426893> controller = host.launch(null);
        Audio426893 activity = controller.get();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        Object inactiveFilter = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle on changes the button's colour filter.
        assertNotEquals(inactiveFilter, shuffle.getColorFilter());

        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Repeat off restores the inactive colour filter.
        assertEquals(inactiveFilter, repeat.getColorFilter());
        repeat.performClick(); // back to repeating the current song

        // After recreation and a rebind, the menu checks and the shuffle colour must match the
        // modes chosen before.
        controller.recreate();
        host.run();
        Audio426893 recreated = controller.get();
        Menu menu = optionsMenu(recreated);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNotEquals(inactiveFilter,
            ((ImageButton) recreated.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void sharesTheListeningToTextFromMenuAndRow() {
        Audio426893 activity = host.launch(null).get();
        Menu menu = optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Audio", sharedText(activity));

        activity.findViewById(R.id.next).performClick(); // moves to the first track and plays it
        host.run();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Morning Tone", sharedText(activity));

        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        list.getChildAt(2).createContextMenu(contextMenu);
        assertEquals("Evening Tone", contextMenu.getHeaderTitle().toString());
        MenuItem share = null;
        // The share item is found by its title because the test has no id for it.
        for (int i = 0; i < contextMenu.size(); i++) {
            if (contextMenu.getItem(i).getTitle().equals(activity.getString(R.string.audio_context_menu_share))) {
                share = contextMenu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        assertEquals("Listening to Evening Tone", sharedText(activity));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableCappedByItsReference() {
        // A 200 x 100 drawable.
        assertSize(300, 150, measure("width", null, 300, 300));
        // Height bounded at 100, so the width follows the 2:1 ratio to 200 even though the width
        // spec is exact.
        assertSize(200, 100, measure("height", null, 300, 100));
        // Both adjustable gives the same result as width alone, because 150 fits under the 300
        // limit.
        assertSize(300, 150, measure("width|height", null, 300, 300));
        // Capped by the reference ancestor: 400 wide times 0.5 leaves 200, so 100 high.
        assertSize(300, 100, measure("width", "0.5", 300, 300));
    }

    @Test
    public void aspectRatioImageViewInAWindowWithoutItsReferenceAncestorMeasuresUncapped() {
        Audio426893 activity = host.launch(null).get();
        AspectRatioImageView view = imageView("width", "0.5");
        activity.setContentView(view);
        // The view's ancestors end at the window's root, whose parent is not a View.
        assertSize(300, 150, measure(view, 300, 300));
    }

    private View measure(String adjust, String widthRatio, int width, int height) {
        FrameLayout reference = new FrameLayout(host.app);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = imageView(adjust, widthRatio);
        reference.addView(view);
        return measure(view, width, height);
    }

    /**
     * Attributes are built as XML would give them; widthRatio is left out when null.
     */
    private AspectRatioImageView imageView(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust)
            .addAttribute(R.attr.referenceView, "@id/recycler");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs.build());
        view.setImageDrawable(new BitmapDrawable(host.app.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static View measure(View view, int width, int height) {
        // Width is forced exactly; height is only an upper bound, so the view may choose a smaller
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        // Compared as one "WxH" string so a failure shows both sizes.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static Menu optionsMenu(Audio426893 activity) {
        // A fresh menu is filled and then prepared, the same order the framework uses, so the
        // checked and visible states are set.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String sharedText(Audio426893 activity) {
        // The share must start an ACTION_SEND activity; its EXTRA_TEXT is returned.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
