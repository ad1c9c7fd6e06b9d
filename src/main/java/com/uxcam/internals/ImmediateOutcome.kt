/*
 * Job state that already holds its finished AbstractRecord result.
 */
package com.uxcam.internals

internal data class ImmediateOutcome(val result: AbstractRecord) : JobState() {
    override fun toString(): String = "Immediate(result=$result)"
}
