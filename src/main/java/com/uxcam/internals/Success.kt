package com.uxcam.internals

/**
 * CancelOutcome case holding the session id and the CancelReason used.
 */
data class Success(val sessionId: String, val reason: CancelReason) : CancelOutcome()
