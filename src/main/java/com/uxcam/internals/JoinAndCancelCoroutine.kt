/*
 * Waits for one job, then cancels the logger's scope in finally, so the scope is cancelled even if
 * the join throws.
 */
package com.uxcam.internals

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class JoinAndCancelCoroutine(val job: Job, val logger: DebugLogger) {
    suspend operator fun invoke() {
        try {
            job.join()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            logger.scope.cancel()
        }
    }
}
