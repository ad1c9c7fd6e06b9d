/*
 * Pairs a screen name with its isManual and isFragment flags.
 */
package com.uxcam.internals

data class ResolvedName(
    val name: String,
    val isManual: Boolean,
    val isFragment: Boolean
)
