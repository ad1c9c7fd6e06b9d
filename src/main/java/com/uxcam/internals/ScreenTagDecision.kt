/*
 * Groups one screen name with its tagger, activity id, epoch, flags and timing.
 */
package com.uxcam.internals

data class ScreenTagDecision(
    val screenName: String,
    val tagger: String,
    val activityId: Int,
    val epoch: Long,
    val isManual: Boolean,
    val isFragment: Boolean,
    val sessionRelativeTimeMs: Long,
)
