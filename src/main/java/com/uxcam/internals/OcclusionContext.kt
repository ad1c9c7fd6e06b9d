package com.uxcam.internals

import android.app.Activity
import com.uxcam.screenaction.models.ViewRootData
import java.lang.ref.WeakReference

/**
 * What the occlusion stage of a captured frame needs: its Activity, held weakly so a queued
 * packet doesn't keep it alive, and the view roots the frame was drawn from.
 */
data class OcclusionContext(
    val activity: WeakReference<Activity>,
    val viewRoots: List<ViewRootData>
)
