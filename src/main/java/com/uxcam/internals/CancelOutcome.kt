package com.uxcam.internals

/**
 * The outcome of CancelGateway.cancelSession: Success, Failure, Skipped or AlreadyInProgress.
 */
sealed class CancelOutcome
