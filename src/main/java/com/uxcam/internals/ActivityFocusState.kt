package com.uxcam.internals

import android.app.Activity
import java.lang.ref.WeakReference

/** The resumed activities (by identity hash), their window focus, and the activity seen last. */
class ActivityFocusState {
    var lastActivity: WeakReference<Activity>? = null
    val activityIds: MutableSet<Int> = LinkedHashSet()
    val focusByActivity: MutableMap<Int, Boolean> = HashMap()
}
