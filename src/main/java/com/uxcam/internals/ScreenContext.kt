package com.uxcam.internals

/**
 * Immutable snapshot of screen context at a point in session timeline.
 *
 * primaryScreen is the tracked screen; overlayScreens are the overlay windows
 * captured together with it.
 *
 * validFromNs and stableFromNs are from SystemClock.elapsedRealtimeNanos().
 */
data class ScreenContext(
    val contextId: Long,                          // Monotonically increasing, never reset
    val primaryScreen: ScreenInfo,                // Tracked screen
    val overlayScreens: List<ScreenInfo>,         // Overlay windows
    val validFromNs: Long,                        // When context became current
    val stableFromNs: Long?,                      // When context was fully established (null during transition)
    val validToNs: Long?,                         // When context was replaced by next context (null if current)
    val sessionEpoch: Long                        // Epoch of session this context belongs to
) {
    /** When this context became current, in SystemClock.elapsedRealtime() milliseconds. */
    val startTime: Long
        get() = validFromNs / 1_000_000L
}
