package com.uxcam.internals

/**
 * CancelResult2 case that carries its error as a plain string.
 */
data class Failure(val error: String) : CancelResult2()
