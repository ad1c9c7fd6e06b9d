/*
 * Continuation for SdkStarter.awaitSessionReady: when resumed, it stores the incoming result,
 * marks resumeState, and re-enters awaitSessionReady with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.uxcam.internals

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendCallState(
    val owner: SdkStarter,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var source: SdkStarter? = null
    var startTime: Long = 0
    var elapsed: Long = 0
    var result: Any? = null
    var resumeState: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stores the Result wrapper as received, not an unwrapped value.
        this.result = result
        // Only the sign bit is set and the lower bits are kept, so 2 becomes Int.MIN_VALUE + 2.
        this.resumeState = this.resumeState or Int.MIN_VALUE
        return suspend { SdkStarter.awaitSessionReady(owner, 0L) }.startCoroutineUninterceptedOrReturn(this)
    }
}
