package com.uxcam.internals

/**
 * CancelResult2 case holding the session id and the CancelReason used.
 */
data class Success(val sessionId: String, val reason: CancelReason) : CancelResult2()
