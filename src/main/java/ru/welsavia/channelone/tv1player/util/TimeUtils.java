package ru.welsavia.channelone.tv1player.util;

import java.util.Locale;

public class TimeUtils {

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on, e.g. 65000 gives "01:05" and
     * 3725000 gives "1:02:05".
     */
    public static String getFormattedTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
