/*
 * Launches the app's main activity in a Robolectric test and prints its title, the visible
 * playlist rows, the now-playing text and which player controls are visible. It then draws the
 * decor view into a bitmap and saves it as a PNG, so the screen can be looked at outside a device.
 */
package com.meldelia.szitti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its Android host here: launches Audio426893 as Android does,
 * prints what the screen shows and writes a picture of it to target/screenshot.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = Host.start();
        // Every value read below comes from this one launched instance. All of them assume the
        // launch has already run layout.
        Audio426893 activity = host.launch(null).get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out as child views, not
        // every adapter item. A long playlist prints only the rows that fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - "
                + text(row, R.id.row_description));
        }
        System.out.println("Now: " + text(activity.getWindow().getDecorView(), R.id.track_title)
            + " [" + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
            + text(activity.getWindow().getDecorView(), R.id.time_total) + "]");
        StringBuilder controls = new StringBuilder("Controls shown:");
        // names and ids are parallel arrays: names[i] labels ids[i]. Adding a control means adding
        // to both at the same index.
        String[] names = {"shuffle", "prev", "play", "pause", "next", "repeat"};
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int i = 0; i < ids.length; i++) {
            // If one of these ids is missing from the layout, findViewById returns null and this
            // line throws. Only VISIBLE counts as shown; INVISIBLE and GONE are skipped alike.
            if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                controls.append(' ').append(names[i]);
            }
        }
        System.out.println(controls);

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view's last layout. If it has not been measured, width or
        // height is 0, and Bitmap.createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. FileOutputStream fails if the
        // target folder does not exist there.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Throws if id is not found under root or is not a TextView. It returns the text even when the
     * view is hidden.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
