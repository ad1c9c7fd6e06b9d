package com.uxcam.internals

/**
 * Result of one session start in SessionManager: Success3, StartFailure, Skipped3 or
 * AlreadyInProgress2.
 */
internal sealed class StartOutcome : AbstractRecord()
