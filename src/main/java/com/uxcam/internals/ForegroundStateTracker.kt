package com.uxcam.internals

import android.app.Application

import com.uxcam.screenaction.log.Verbose

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** ==================== ActivityCounting Logic ==================== */

internal object ForegroundStateTracker {

    /**
     * Number of started but not yet stopped activities, updated atomically by the lifecycle
     * callbacks.
     */
    @JvmField
    val activeCount = AtomicInteger(0)

    @Volatile
    @JvmField
    var inForeground: Boolean = false

    @Volatile
    @JvmField
    var registered = false

    /**
     * Set once the callbacks have seen an activity start or stop, so activeCount can be trusted. A
     * tracker registered while an activity was already started counts 0 until then.
     */
    @Volatile
    @JvmField
    var backgroundDetectionReady = false

    /**
     * Copy-on-write list, so the callbacks iterate a snapshot while listeners are added or
     * removed, without a ConcurrentModificationException.
     */
    @JvmField
    val listeners = CopyOnWriteArrayList<ActivityObserverHolder>()

    /**
     * Registers the application-level lifecycle callback.
     * Safe to call multiple times; only the first call has effect.
     *
     * @param application The host [Application] instance.
     */
    @JvmStatic
    fun registerTracker(application: Application) {
        if (registered) {
            Verbose.debugD("Already registered, skipping")
            return
        }

        application.registerActivityLifecycleCallbacks(ForegroundLifecycleCallbacks())
        // Set only after registration returns, so if registration throws, a later call will try
        // again.
        registered = true
        Verbose.debugD("ForegroundStateTracker registered successfully")
    }
}
