package com.uxcam.internals;

import android.app.Activity;

/**
 * The session start's activity tasks: the app-wide callbacks (context phase) and the setup on
 * the first available activity (activity phase).
 */
public interface ActivityCallbackSource {
    void registerAppCallbacks();

    void onActivityAvailable(Activity activity);
}
