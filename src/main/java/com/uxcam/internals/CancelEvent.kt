package com.uxcam.internals

/**
 * The events CancelEventTracker reports: RequestedState, SucceededState, FailedState,
 * SkippedState and AlreadyInProgressState.
 */
sealed class CancelEvent
