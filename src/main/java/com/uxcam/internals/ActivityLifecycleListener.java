/*
 * Marker interface that adds nothing to Android's activity lifecycle callbacks.
 */
package com.uxcam.internals;

import android.app.Application;

public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {}
