/*
 * Immutable screen record; @JvmOverloads lets Java callers leave out trailing parameters that have
 * defaults.
 */
package com.uxcam.internals

data class Screen @JvmOverloads constructor(
    val name: String,
    val isUserTagged: Boolean = false,
    val screenTagType: ScreenTagType = ScreenTagType.ACTIVITY_MANUAL,
    val isFragment: Boolean = false,
    val tagger: String = ""
)
