package com.uxcam.internals

import java.lang.ref.WeakReference

internal data class ScreenTagRequest(
    val activityRef: WeakReference<Any?>,
    val mode: ScreenTagMode,
    val source: TagSource,
    val providedName: String?,
    val tagger: String?,
    val epoch: Long,
    val timestampMs: Long,
)
