package com.uxcam.internals

import com.uxcam.screenaction.models.GestureData

/**
 * Receives a finished streak of taps (GestureStats' batch) that reached the rage-tap count.
 */
interface RageTapListener : GestureBatchListener {
    fun reportRageTaps(rageTaps: List<GestureData>?)
}
