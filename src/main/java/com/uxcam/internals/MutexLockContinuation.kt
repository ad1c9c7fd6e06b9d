/*
 * Stores the suspended state of a LifecycleManager verification-failure call, and on resume
 * restarts onVerificationFailed with the saved session id, error code and message.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation(
    val owner: LifecycleManager, completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label: Int = 0

    var reason: ErrorCode? = null

    var message: String? = null

    var mutex: Mutex? = null

    var expectedSessionId: String? = null

    var store: LifecycleManager? = null

    // Resumes the suspended call with the sign bit set on the label.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing with Int.MIN_VALUE keeps the low bits and makes the label negative, so 1 becomes
        // -2147483647.
        label = label or Int.MIN_VALUE
        // Both fields must be set before resuming, or !! throws NullPointerException.
        return suspend { owner.onVerificationFailed(expectedSessionId!!, reason!!, message) }.startCoroutineUninterceptedOrReturn(this)
    }
}
