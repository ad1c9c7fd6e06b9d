package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose

/**
 * Upload scheduler singleton.
 *
 * Uses a WorkManager-based scheduler when WorkManager is available,
 * otherwise a legacy delegate.
 */
internal object UploadScheduler {
    /**
     * Volatile, so state written during initialization on one thread is visible to others.
     */
    @Volatile
    var workManagerWrapper: SessionUploadScheduler? = null
    @Volatile
    var legacyDelegate: LegacyScheduler? = null
    @Volatile
    var initialized = false
    @Volatile
    var workManagerAvailable = false

    /**
     * Initialize the upload scheduler once.
     *
     * Falls back to the legacy delegate if WorkManager is not available or
     * its wrapper fails to initialize.
     *
     * @param context context used for detection and scheduler creation
     */
    fun initialize(context: Context) {
        // Repeat calls return here and keep the scheduler chosen first.
        if (initialized) {
            Verbose.debugD("[SCHEDULER] Already initialized, skipping")
            return
        }

        Verbose.debugI("[SCHEDULER] Initializing upload scheduler")

        // Check WorkManager availability
        workManagerAvailable = WorkManagerDetector.isWorkManagerAvailable(context)

        if (!workManagerAvailable) {
            Verbose.debugW("[SCHEDULER] WorkManager not available, setting up legacy delegate")
            // WorkManager not available - use legacy delegate
            legacyDelegate = LegacyScheduler(context)
        } else {
            Verbose.debugD("[SCHEDULER] WorkManager is available, initializing wrapper")
            // WorkManager available - use WorkManager wrapper
            try {
                workManagerWrapper = SessionUploadScheduler(context)
                // Clear any legacy delegate so only the WorkManager path is set.
                legacyDelegate = null
            } catch (t: Throwable) {
                // Failed to initialize wrapper despite WorkManager being available
                Verbose.debugE("[SCHEDULER] Failed to initialize WorkManager wrapper, falling back to legacy: ${t.message}")
                // Reset the flag so it matches the legacy fallback actually in use.
                workManagerAvailable = false
                legacyDelegate = LegacyScheduler(context)
            }
        }

        // Set last; if creating either scheduler throws uncaught, a later call tries
        // initialization again.
        initialized = true
        Verbose.debugI("[SCHEDULER] Initialization complete (WorkManager available: $workManagerAvailable)")
    }

}
