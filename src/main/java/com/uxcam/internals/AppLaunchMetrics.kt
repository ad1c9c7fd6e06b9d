/*
 * Holds launch timings and the start type as mutable fields and exports them as a map keyed by the
 * property names, with timings as Long values.
 */
package com.uxcam.internals

/**
 * Contains app launch metrics data
 */
data class AppLaunchMetrics(
    var timeToStart: Long = 0L,
    var timeToInitialDisplay: Long = 0L,
    var timeToInteractive: Long = 0L,
    var startType: String = ""
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "startType" to startType,
            "timeToStart" to timeToStart,
            "timeToInitialDisplay" to timeToInitialDisplay,
            "timeToInteractive" to timeToInteractive
        )
    }
}
