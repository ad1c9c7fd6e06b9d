/*
 * Signals a network-level failure and keeps the underlying cause.
 */
package com.uxcam.internals

class NetworkException(
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
