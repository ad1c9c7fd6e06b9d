package com.uxcam.internals

/**
 * What triggered a cancel; TechnicalError (its own file) carries the failure.
 */
sealed class CancelCause {
    object ApiCallCause : CancelCause()
    object DataFilterCause : CancelCause()
    object BackgroundCause : CancelCause()
}
