package com.uxcam.internals

import java.util.concurrent.atomic.AtomicReference

/**
 * Singleton holder for the global IngestionStats instance.
 *
 * Thread-safe singleton pattern using AtomicReference.
 * Ensures only one instance is created even under concurrent access.
 */
internal object IngestionStatsHolder {

    /**
     * Never reset to null in this object, so once set it keeps one instance for the life of the
     * process.
     */
    private val instance = AtomicReference<IngestionStats>()

    /**
     * Returns the singleton IngestionStats instance, creating it if necessary.
     * Thread-safe using compareAndSet pattern.
     *
     * @return The singleton IngestionStats instance
     */
    fun getInstance(): IngestionStats {
        // Fast path: if already initialized, return immediately
        instance.get()?.let { return it }

        // Slow path: create new instance if needed
        val newStats = IngestionStats()
        // A thread that loses the race discards its own newStats. The get() below is non-null
        // because the winner's value is never cleared.
        return if (instance.compareAndSet(null, newStats)) {
            newStats
        } else {
            // Another thread created it first, use their instance
            instance.get()!!
        }
    }
}
