package com.uxcam.internals

/**
 * CancelResult2 case that carries the id of the session it refers to.
 */
data class AlreadyInProgress(val sessionId: String) : CancelResult2()
