/*
 * Publishes each session-cancel outcome to a shared flow. When a telemetry builder is given, it
 * also turns that outcome into a telemetry event. trackEvent emits first. It then replaces the
 * #event# placeholder in the builder's event name with a name chosen by the outcome's type, adds
 * fields from the outcome and calls send. Any exception thrown while building or sending the
 * telemetry is swallowed, so telemetry problems never reach the caller once the emit has happened.
 */
package com.uxcam.internals

import kotlinx.coroutines.flow.MutableSharedFlow

internal class CancelEventTracker(
    private val eventBuilder: TelemetryEventBuilder?
) {
    /**
     * There is no replay, so a collector only sees outcomes emitted after it subscribes. The 10
     * extra slots let emit return at once while slow collectors fall up to ten items behind; past
     * that, emit suspends. With no collectors at all, emitted values are dropped.
     */
    private val eventFlow = MutableSharedFlow<CancelEvent>(replay = 0, extraBufferCapacity = 10)

    /**
     * Can suspend only inside emit. The telemetry branch runs after emit returns, in the same
     * coroutine.
     */
    suspend fun trackEvent(result: CancelEvent) {
        // Emit the result to collectors
        eventFlow.emit(result)

        // Send telemetry if builder is provided
        eventBuilder?.let { builder ->
            try {
                when (result) {
                    is RequestedState -> {
                        builder.eventName = builder.eventName.replace("#event#", "session_cancel_requested")
                        builder
                            .addParam("local_session_id", result.localSessionId)
                            .addParam("cancel_reason", result.reason.name)
                            .addParam("cancel_reason_code", result.reason.code)
                            .addParam("trigger", result.trigger::class.java.simpleName)
                            .addParam("timestamp", result.timestamp.toString())
                            .send(1)
                    }
                    is SucceededState -> {
                        builder.eventName = builder.eventName.replace("#event#", "session_cancel_succeeded")
                        builder
                            .addParam("local_session_id", result.localSessionId)
                            .addParam("cancel_reason", result.reason.name)
                            .addParam("cancel_reason_code", result.reason.code)
                            .addParam("duration_ms", result.durationMs.toString())
                            .addParam("timestamp", result.timestamp.toString())
                            .apply {
                                // backend_session_id is added only when it is known, so a null id
                                // leaves the parameter out rather than sending an empty value.
                                result.backendSessionId?.let { addParam("backend_session_id", it) }
                            }
                            .send(1)
                    }
                    is FailedState -> {
                        builder.eventName = builder.eventName.replace("#event#", "session_cancel_failed")
                        // Each identifying field of a failure is nullable and is added only when
                        // present, while retry_count, retryable and timestamp are sent every time.
                        result.localSessionId?.let { builder.addParam("local_session_id", it) }
                        result.backendSessionId?.let { builder.addParam("backend_session_id", it) }
                        result.reason?.let {
                            builder.addParam("cancel_reason", it.name)
                                .addParam("cancel_reason_code", it.code)
                        }
                        result.error?.let { builder.addParam("error", it) }
                        builder.addParam("retry_count", result.retryCount)
                            .addParam("retryable", result.retryable.toString())
                            .addParam("timestamp", result.timestamp.toString())
                            .send(2)
                    }
                    is SkippedState -> {
                        builder.eventName = builder.eventName.replace("#event#", "session_cancel_skipped")
                        builder
                            .addParam("skip_reason", result.reason)
                            .addParam("timestamp", result.timestamp.toString())
                            .apply {
                                result.message?.let { addParam("message", it) }
                            }
                            .send(1)
                    }
                    is AlreadyInProgressState -> {
                        builder.eventName = builder.eventName.replace("#event#", "session_cancel_already_in_progress")
                        builder
                            .addParam("local_session_id", result.localSessionId)
                            .addParam("timestamp", result.timestamp.toString())
                            .send(4)
                    }
                }
            } catch (e: Exception) {
                // Telemetry failures are ignored
            }
        }
    }
}
