/*
 * Raised by CancelCallback when the cancel request gets HTTP 401.
 */
package com.uxcam.internals

class UnauthorizedException(
    message: String,
) : Exception(message)
