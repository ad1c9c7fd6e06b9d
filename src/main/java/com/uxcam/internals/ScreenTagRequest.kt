/*
 * Immutable description of one screen tag request; it holds the activity weakly, so the request
 * does not keep it alive.
 */
package com.uxcam.internals

import android.app.Activity
import java.lang.ref.WeakReference

data class ScreenTagRequest(
    val activityRef: WeakReference<Activity>,
    val mode: ScreenTagMode,
    val source: TagSource,
    val providedName: String?,
    val tagger: String?,
    val epoch: Long,
    val timestampMs: Long,
)
