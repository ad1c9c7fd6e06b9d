/*
 * Computes the elapsed time against the tracker's launchStartTime and stores it through
 * tracker.metrics as time to interactive.
 */
package com.uxcam.internals;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Records the time from launch start until the activity window first gains focus,
 * then unregisters itself.
 */
public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final AppLaunchTracker tracker;
    public final Activity activity;

    public WindowFocusListener(AppLaunchTracker appLaunchTracker, Activity activity) {
        this.tracker = appLaunchTracker;
        this.activity = activity;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            long currentTime = System.currentTimeMillis();
            long totalTime = currentTime - tracker.launchStartTime;
            // A negative elapsed time, such as a start time later than now, is clamped to 0.
            tracker.metrics.setTimeToInteractive(totalTime > 0L ? totalTime : 0L);
            ViewTreeObserver viewTreeObserver = this.activity.getWindow().getDecorView().getViewTreeObserver();
            // Removal happens only on a focus gain, so earlier focus losses leave the listener
            // registered, and only the first gain is measured.
            viewTreeObserver.removeOnWindowFocusChangeListener(this);
        }
    }
}
