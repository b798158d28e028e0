/*
 * Truncates to whole seconds and never wraps minutes into hours: 125999 gives "2:05" and 3725000
 * gives "62:05".
 */
package com.gartano.mp3.koplo;

import java.util.Locale;

/**
 * Formats a time in milliseconds (AudioService positions and durations) as "m:ss".
 */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
