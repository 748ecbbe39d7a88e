/*
 * Turns a millisecond count into a minutes-and-seconds label for the player.
 */
package com.mivorio.dev442089.app485010;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's labels as "m:ss".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative input is shown as "0:00". Partial seconds are cut off, not rounded.
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes never roll over into hours. For example, 61000 gives "1:01" and 3600000 gives
        // "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
