/*
 * ScheduleResult for a failed scheduling; it carries the exception, and toString prints it.
 */
package com.uxcam.internals

internal data class ScheduleFailure(val exception: Exception) : ScheduleResult() {
    override fun toString(): String = "Failure(exception=$exception)"
}
