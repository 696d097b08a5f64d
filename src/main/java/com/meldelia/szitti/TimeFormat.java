/*
 * Turns a millisecond count into a clock-style string, dropping the milliseconds and switching to
 * an hours field once the time reaches an hour.
 */
package com.meldelia.szitti;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour on. */
    public static String format(int ms) {
        // Negative input counts as 0; integer division drops leftover milliseconds, e.g. 3725000
        // ms gives 3725 s, which is 1 h 2 min 5 s, printed as 1:02:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        // Locale.US keeps the digits ASCII whatever the device locale; minutes are not padded when
        // there is no hour field, e.g. 65000 ms gives 1:05.
        return hours > 0
            ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
