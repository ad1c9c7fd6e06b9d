/*
 * Holds a session's duration, interaction count, crash flag and distinct event and screen names.
 * toString labels the text SessionContext.
 */
package com.uxcam.internals

data class SessionSummary(
    val duration: Int,
    val interactionCount: Int,
    val isCrashed: Boolean,
    val events: Set<String>,
    val screens: Set<String>,
) {
    override fun toString(): String =
        "SessionContext(duration=$duration, interactionCount=$interactionCount, isCrashed=$isCrashed, events=$events, screens=$screens)"
}
