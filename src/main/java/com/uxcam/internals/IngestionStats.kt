package com.uxcam.internals

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Thread-safe statistics tracker for the ingestion pipeline.
 *
 * Tracks rejections, drops, and failures at each stage of event processing:
 * - Event rejections (null checks, session checks)
 * - Parameter validation (count limits, size limits)
 * - Storage operations (serialization, persistence)
 * - File write retries
 *
 * All operations are thread-safe using AtomicInteger counters.
 *
 * Usage:
 * ```
 * val stats = IngestionStats()
 * stats.nullEventRejections.incrementAndGet()
 * stats.recordParameterRejection("limit")
 * println(stats.summarize())
 * ```
 */
internal class IngestionStats {
    // Event-level rejections
    val nullEventRejections = AtomicInteger(0)
    val noSessionRejections = AtomicInteger(0)
    val limitExceededEvents = AtomicInteger(0)
    val nameTooLargeRejections = AtomicInteger(0)

    // Parameter-level drops
    val limitExceededParams = AtomicInteger(0)
    val keyTooLargeParams = AtomicInteger(0)
    val valueTooLargeParams = AtomicInteger(0)
    /**
     * Counts events, not parameters. It is not part of the parameter totals or summarize(), and
     * appears only in toJson().
     */
    val eventsWithTruncatedParams = AtomicInteger(0)

    // Storage/serialization failures
    val serializationFailures = AtomicInteger(0)
    /**
     * Not included in summarize() or any total; reported only by toJson().
     */
    val storageFailures = AtomicInteger(0)

    // File write failure tracking
    val fileWriteFailures = AtomicInteger(0) // Total file write failures
    /**
     * Reported only by toJson(), never by summarize().
     */
    val fileWriteRetries = AtomicInteger(0) // Total file write retry attempts

    // Success counters
    val eventsSuccessfullyAdded = AtomicInteger(0)

    /**
     * Records a parameter rejection by category.
     *
     * @param reason The rejection reason: "limit", "key_too_large", or "value_too_large"
     */
    fun recordParameterRejection(reason: String) {
        // Matching is exact and case-sensitive, and any other reason string is ignored without
        // counting.
        when (reason) {
            "limit" -> limitExceededParams.incrementAndGet()
            "key_too_large" -> keyTooLargeParams.incrementAndGet()
            "value_too_large" -> valueTooLargeParams.incrementAndGet()
        }
    }

    /**
     * Records a file write failure.
     */
    fun recordFileWriteFailure() {
        fileWriteFailures.incrementAndGet()
    }

    /**
     * Returns a human-readable summary of statistics.
     *
     * Only includes non-zero counters to reduce noise.
     * Format: "N events rejected, M parameters dropped, K serialization failures"
     *
     * @return Human-readable summary string
     */
    fun summarize(): String {
        // Each counter is read separately, not as one snapshot, so under concurrent updates a
        // total may not match the counters read at a different moment.
        val parts = mutableListOf<String>()

        // Total event rejections
        val totalRejections = nullEventRejections.get() +
            noSessionRejections.get() +
            limitExceededEvents.get() +
            nameTooLargeRejections.get()
        if (totalRejections > 0) {
            parts.add("$totalRejections events rejected")
        }

        // Total parameter drops
        val totalParamDrops = limitExceededParams.get() +
            keyTooLargeParams.get() +
            valueTooLargeParams.get()
        if (totalParamDrops > 0) {
            parts.add("$totalParamDrops parameters dropped")
        }

        // Serialization failures
        if (serializationFailures.get() > 0) {
            // The counter is read twice, so the printed number can be higher than the value that
            // passed the check.
            parts.add("${serializationFailures.get()} serialization failures")
        }

        // File write failures
        if (fileWriteFailures.get() > 0) {
            parts.add("${fileWriteFailures.get()} file write failures")
        }

        // Returns "" when every summarized counter is zero. Counters left out of the summary, such
        // as successes and retries, do not make it non-empty.
        return if (parts.isEmpty()) {
            ""
        } else {
            parts.joinToString(", ")
        }
    }

    /**
     * Converts statistics to a JSON object.
     *
     * @return JSONObject containing all ingestion statistics
     */
    fun toJson(): JSONObject {
        // Totals are recomputed with fresh get() calls, so under concurrent increments a total can
        // differ from the sum of the fields written beside it.
        return JSONObject().apply {
            // Event rejections
            put(
                "event_rejections",
                JSONObject().apply {
                    put("null_event", nullEventRejections.get())
                    put("no_session", noSessionRejections.get())
                    put("limit_exceeded", limitExceededEvents.get())
                    put("name_too_large", nameTooLargeRejections.get())
                    put(
                        "total",
                        nullEventRejections.get() +
                            noSessionRejections.get() +
                            limitExceededEvents.get() +
                            nameTooLargeRejections.get()
                    )
                }
            )

            // Parameter validation
            put(
                "parameter_validation",
                JSONObject().apply {
                    put("limit_exceeded", limitExceededParams.get())
                    put("key_too_large", keyTooLargeParams.get())
                    put("value_too_large", valueTooLargeParams.get())
                    put(
                        "total_dropped",
                        limitExceededParams.get() +
                            keyTooLargeParams.get() +
                            valueTooLargeParams.get()
                    )
                    put("events_with_truncated_params", eventsWithTruncatedParams.get())
                }
            )

            // Storage operations
            put(
                "storage",
                JSONObject().apply {
                    put("serialization_failures", serializationFailures.get())
                    put("storage_failures", storageFailures.get())
                    put("file_write_failures", fileWriteFailures.get())
                    put("file_write_retries", fileWriteRetries.get())
                }
            )

            // Success metrics
            put("events_successfully_added", eventsSuccessfullyAdded.get())
        }
    }
}
