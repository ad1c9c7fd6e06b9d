/*
 * Lazily creates the AppLaunchTracker kept in that class's static field, re-checking the field
 * under a lock on this provider before constructing one.
 */
package com.uxcam.internals;

public final class AppLaunchTrackerProvider {

    public final AppLaunchTracker getInstance() {
        AppLaunchTracker existing = AppLaunchTracker.instance;
        if (existing == null) {
            synchronized (this) {
                existing = AppLaunchTracker.instance;
                if (existing == null) {
                    existing = new AppLaunchTracker();
                    AppLaunchTracker.instance = existing;
                }
            }
        }
        return existing;
    }
}
