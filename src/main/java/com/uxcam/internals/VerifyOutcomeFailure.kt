package com.uxcam.internals

/** Cached upload tokens that cannot be used; reason says why (MISSING, EXPIRED, ...). */
internal class VerifyOutcomeFailure(val reason: String) : VerifyOutcome()
