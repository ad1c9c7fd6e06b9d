/*
 * A cancel cause that wraps an optional throwable, which is null by default.
 */
package com.uxcam.internals

data class TechnicalError(
    val error:Throwable? = null
): CancelCause()
