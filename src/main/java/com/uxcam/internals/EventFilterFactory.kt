/*
 * Builds a SessionSummary by sorting typed entries into screen names (type 1) and event names
 * (type 2). Entries of any other type are ignored.
 */
package com.uxcam.internals

import java.util.Locale

internal object EventFilterFactory {
    internal fun buildFilter(
        duration: Int,
        interactionCount: Int,
        isCrashed: Boolean,
        comparables: ArrayList<TypedEntry>
    ): SessionSummary {
        val events = mutableSetOf<String>()
        val screens = mutableSetOf<String>()
        for (comparable in comparables) {
            // Trimming and root-locale lower-casing let sets merge variants, so " Home " and
            // "home" count once.
            val value = comparable.value.trim().lowercase(Locale.ROOT)
            when (comparable.type) {
                1 -> screens.add(value)
                2 -> events.add(value)
            }
        }
        return SessionSummary(duration, interactionCount, isCrashed, events, screens)
    }
}
