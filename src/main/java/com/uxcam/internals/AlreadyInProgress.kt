package com.uxcam.internals

/**
 * CancelOutcome case that carries the id of the session it refers to.
 */
data class AlreadyInProgress(val sessionId: String) : CancelOutcome()
