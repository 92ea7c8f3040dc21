/*
 * Logs the wall-clock milliseconds between start and stop under the "TIMER" tag, then resets.
 */
package com.quatadex.android.ui.util;

import android.util.Log;

public class Timer {
    long start = 0;

    public void start() {
        start = System.currentTimeMillis();
    }

    public void stop(String timerName) {
        Log.d("TIMER", String.format("%s timer says: %d", timerName, System.currentTimeMillis() - start));
        // After the reset, a stop without a new start logs the time since the epoch.
        start = 0;
    }
}
