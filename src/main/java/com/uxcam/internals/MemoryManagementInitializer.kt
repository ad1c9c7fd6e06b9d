/*
 * Attaches a resource pool manager to the app's memory-trim listener the first time this succeeds
 * in the process, and only while UNIFIED_MEMORY_MANAGEMENT is enabled. Outcomes are reported
 * through TelemetryLogger. initMemoryManagement uses double-checked locking on the volatile
 * initialized flag. The flag is set only after registration succeeds, so a disabled feature flag
 * or a thrown exception leaves later calls free to try again.
 */
package com.uxcam.internals

import android.app.Application
import com.uxcam.screenshot.capture.ResourcePoolManager

/**
 * Initializer for the unified memory management system.
 */
object MemoryManagementInitializer {
    @JvmStatic
    fun logEvent(msg: String, level: Int) {
        val site = "DataFlowFeatureFacade"
        val fields = HashMap<String, String>()
        val title = "[ #event# ]".replace("#event#", site)
        fields["site_of_error"] = site
        fields["reason"] = msg
        // Level 1 logs an event, 2 a warning, 3 debug and 4 an error; any other value logs
        // nothing.
        when (level) {
            2 -> TelemetryLogger.logWarning(title, fields)
            4 -> TelemetryLogger.logError(title, fields)
            1 -> TelemetryLogger.logEvent(title, fields)
            3 -> TelemetryLogger.logDebug(title, fields)
        }
    }

    /**
     * Volatile so that the unlocked check sees a true written inside the lock by another thread.
     */
    @Volatile
    private var initialized = false

    /**
     * Initializes the unified memory management system once.
     *
     * @param context Application context.
     * @param resourcePoolManager Resource pool manager to register for memory pressure callbacks.
     */
    @JvmStatic
    fun initMemoryManagement(
        context: Application,
        resourcePoolManager: ResourcePoolManager?,
    ) {
        if (initialized) return

        synchronized(this) {
            if (initialized) return

            if (FeatureFlags.isEnabled(FeatureFlags.UNIFIED_MEMORY_MANAGEMENT)) {
                try {
                    // Use the application's listener when available, else the shared fallback instance
                    val appContext = context.applicationContext as? Application
                    val memoryListener = if (appContext != null) {
                        MemoryListenerRegistry.getMemoryListener(appContext)
                    } else {
                        // Used when applicationContext is not an Application. It creates and
                        // stores a shared MemoryTrimListener if none exists yet.
                        MemoryTrimListener.instance ?: MemoryTrimListener().also {
                            MemoryTrimListener.instance = it
                        }
                    }

                    // With a null manager nothing is attached, but initialization is still marked
                    // done, so a later call with a manager returns early.
                    resourcePoolManager?.let { manager ->
                        val adapter = ResourcePoolMemoryController(manager)
                        memoryListener.pools.addIfAbsent(adapter)
                    }

                    initialized = true
                    logEvent("Memory management initialized", 1)
                } catch (e: Exception) {
                    logEvent("Failed to initialize memory management: ${e.message}", 2)
                }
            }
        }
    }
}
