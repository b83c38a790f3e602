package com.syvatec.laguindiajos;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as minutes and seconds, e.g. 61000 gives "1:01".
     */
    static String format(long millis) {
        long seconds = millis / 1000L;
        // Minutes never roll into hours: 3661000 gives "61:01"; leftover milliseconds are dropped.
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
