package com.caldalor.zbj.tool;

import android.os.SystemClock;

/** Lets a click through only when the last one let through is at least 1 s old. */
public class ClickIntervalUtils {
    private static final long MIN_INTERVAL = 1000;
    private static long lastClick = -MIN_INTERVAL;

    /** True means the click is allowed. */
    public static synchronized boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_INTERVAL) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
