/*
 * Raised by CancelCallback for HTTP errors other than status 401.
 */
package com.uxcam.internals

class RequestFailedException(
    message: String,
) : Exception(message)
