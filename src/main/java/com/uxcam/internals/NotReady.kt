/*
 * Declares an UploadResult case that carries only a reason string and is compared by value.
 */
package com.uxcam.internals

data class NotReady(val reason: String) : UploadResult()
