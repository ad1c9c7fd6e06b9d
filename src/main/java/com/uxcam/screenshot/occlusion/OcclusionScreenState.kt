package com.uxcam.screenshot.occlusion

import com.uxcam.shared.state.ScreenSnapshot
import com.uxcam.shared.state.TransitionOcclusionSnapshot

/**
 * The screen that captured frames belong to for occlusion, with the screen before it and the
 * occlusion bounds carried over from that screen.
 */
class OcclusionScreenState {
    @Volatile
    private var snapshot: ScreenSnapshot? = null

    /**
     * The first update of a screen change brings the transition snapshot; the final one (after
     * the timeline entry is written) brings the segment start and keeps the snapshot of the same
     * change.
     */
    fun update(
        screenName: String,
        previousScreenName: String?,
        segmentStart: Long?,
        isFinal: Boolean,
        transition: TransitionOcclusionSnapshot?
    ) {
        val current = snapshot
        val carried = transition
            ?: current?.transition?.takeIf { current.screenName == screenName && current.previousScreenName == previousScreenName }
        snapshot = ScreenSnapshot(screenName, previousScreenName, segmentStart, isFinal, carried)
    }

    fun current(): ScreenSnapshot? = snapshot
}
