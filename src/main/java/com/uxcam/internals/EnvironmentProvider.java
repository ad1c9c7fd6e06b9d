package com.uxcam.internals;

import android.content.Context;

import com.uxcam.env.Environment;

/**
 * Detects the environment the app runs in; EnvironmentDetector implements it.
 */
public interface EnvironmentProvider {
    Environment detectEnvironment(Context context);
}
