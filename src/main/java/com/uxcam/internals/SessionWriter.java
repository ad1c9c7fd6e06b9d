package com.uxcam.internals;

import android.util.Pair;

public interface SessionWriter {
    /**
     * The second argument is the watchdog's blockedMs, the time in milliseconds that the main
     * thread took to answer.
     */
    void onAnr(Pair thread, long trace);
}
