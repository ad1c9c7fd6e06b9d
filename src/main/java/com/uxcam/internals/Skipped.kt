/*
 * CancelOutcome case whose reason is always ALREADY_CANCELLED, so any two Skipped instances are
 * equal and share one hash code.
 */
package com.uxcam.internals

class Skipped : CancelOutcome() {
    val reason: CancelNotice = CancelNotice.ALREADY_CANCELLED

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Skipped) return false

        return true
    }

    override fun hashCode(): Int = reason.hashCode()

    override fun toString(): String = "Skipped(reason=$reason)"
}
