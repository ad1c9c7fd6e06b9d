package com.uxcam.internals

/**
 * An upload was asked for a blank session id.
 */
class InvalidSessionId : UploadResult()
