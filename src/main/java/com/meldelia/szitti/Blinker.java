/*
 * Wraps a task in a self-reposting runnable on the main looper's handler, so the task repeats at a
 * fixed delay. The wrapper runs the task first and checks running only afterwards. Clearing
 * running therefore lets the current run finish but posts no next one.
 */
package com.meldelia.szitti;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable over and over on the main thread, every {@link #delayMillis}, while
 * {@link #running} is set. The owner starts it by posting {@link #blinkRunnable} to
 * {@link #handler} and setting running, and stops it by removing the callback and clearing running.
 */
public class Blinker {
    /** The main-thread handler the blink is posted to. */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** The time between two runs, in milliseconds. */
    long delayMillis = 500L;
    /** Whether the blink is posted; it reposts itself only while this is set. */
    boolean running;
    /** Runs the owner's runnable, then posts itself again while running. */
    final Runnable blinkRunnable;

    public Blinker(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the task has run, so the task itself may clear running to end the
                // cycle after this run.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
