/*
 * Resumes the continuation with the first result only; compareAndSet on the shared flag turns
 * later or concurrent calls into no-ops, preventing a double resume.
 */
package com.uxcam.internals

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class OnceResumeCallback(val resumed: AtomicBoolean, val continuation: CancellableContinuation<SyncResult>) : (SyncResult) -> Unit
{
  override fun invoke(result: SyncResult)
  {
    if (resumed.compareAndSet(false, true))
    {
      continuation.resume(result)
    }
  }
}
