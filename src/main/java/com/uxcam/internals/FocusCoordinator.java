package com.uxcam.internals;

import android.app.Activity;

/**
 * The screen-tagging side of the activity lifecycle: tag requests, session resets and replays,
 * and the window focus that gates them.
 */
public interface FocusCoordinator {
    ScreenTagOutcome tagScreen(ScreenTagRequest request);

    void resetSession(long epoch);

    void onActivityDestroyed(Activity activity);

    void flushPendingRequests(long epoch);

    void recordWindowFocus(Activity activity);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);
}
