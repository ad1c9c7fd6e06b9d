/*
 * Suspends the calling coroutine for 700 milliseconds without blocking its thread.
 */
package com.uxcam.internals

import com.uxcam.service.UploadService
import kotlinx.coroutines.delay

internal suspend fun UploadService.uploadDelayCoroutine() {
    delay(700L)
}
