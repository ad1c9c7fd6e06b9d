package com.uxcam.internals

/**
 * CancelOutcome case that carries its error as a plain string.
 */
data class Failure(val error: String) : CancelOutcome()
