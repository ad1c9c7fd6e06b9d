/*
 * Holds shared activity tracking state: an ordered listener set, an ordered entry map and a weakly
 * held activity.
 */
package com.uxcam.internals;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ActivityTrackingState {
    public final LinkedHashSet listeners = new LinkedHashSet();
    public final LinkedHashMap entries = new LinkedHashMap();
    public WeakReference activityRef;
}
